/*
 * AnalyticsProvider activates AppMetrica with the key and keeps the app id.
 */
package com.eo.analytics

/** An application that hands out its AppMetrica keys. */
interface AppmetricaApplication {
    val appmetricaKey: String
    val appmetricaAppId: String
}
