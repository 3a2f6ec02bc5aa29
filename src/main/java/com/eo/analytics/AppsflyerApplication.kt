/*
 * AnalyticsProvider passes this key to AppsFlyer's init before starting it.
 */
package com.eo.analytics

/** An application that hands out its AppsFlyer dev key. */
interface AppsflyerApplication {
    val appsflyerId: String
}
