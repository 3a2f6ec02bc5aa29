/*
 * The callbacks stay null until something sets them, and AnalyticsProvider invokes them only
 * through a null check after storing the text.
 */
package com.eo.analytics

/**
 * What AppsFlyer delivered (as JSON text) until JavaScript reads and resets it, and the callbacks
 * that tell the module that new data arrived.
 */
class EoAnalyticsManagerDataContainer {
    var appsflyerConversionData: String? = null
    var appsflyerDeeplink: String? = null
    var onConversionDataSuccessCallback: (() -> Unit)? = null
    var onDeeplinking: (() -> Unit)? = null
}
