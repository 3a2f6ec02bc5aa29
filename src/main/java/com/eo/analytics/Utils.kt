/*
 * Decides whether each mobile service may be used, and lets the application override the SDK
 * checks.
 */
package com.eo.analytics

import android.content.Context
import com.eo.android_utils.messages.MobileServicesApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.huawei.hms.api.HuaweiApiAvailability

object Utils {
    /** The application's own answer when it gives one, else Google's availability check. */
    fun isPlayServicesAvailable(context: Context): Boolean {
        // The safe cast gives null for an application without MobileServicesApplication, and only
        // then does the SDK check run. An implementing application's false is kept and not checked
        // again.
        return (context.applicationContext as? MobileServicesApplication)?.isGooglePlayServicesAvailable
            ?: (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS)
    }

    /** The application's own answer when it gives one, else Huawei's availability check. */
    fun isHuaweiServicesAvailable(context: Context): Boolean {
        // The same fallback rule as above, with the Huawei SDK.
        return (context.applicationContext as? MobileServicesApplication)?.isHuaweiServicesAvailable
            ?: (HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(context) == ConnectionResult.SUCCESS)
    }
}
