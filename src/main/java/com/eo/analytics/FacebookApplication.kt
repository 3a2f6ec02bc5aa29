/*
 * AnalyticsProvider sets this id before it initializes the Facebook SDK.
 */
package com.eo.analytics

/** An application that hands out its Facebook app id. */
interface FacebookApplication {
    val facebookAppId: String
}
