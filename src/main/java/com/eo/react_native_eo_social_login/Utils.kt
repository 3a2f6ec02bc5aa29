/*
 * Reports whether Google Play services is usable, true only for a SUCCESS status; a null context
 * throws at the !! assertion.
 */
package com.eo.react_native_eo_social_login

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

object Utils {
    fun isGooglePlayServicesAvailable(context: Context?): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context!!) == ConnectionResult.SUCCESS
    }
}
