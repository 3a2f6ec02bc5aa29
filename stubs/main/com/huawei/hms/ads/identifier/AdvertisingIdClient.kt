// Stand-in for Huawei's advertising id (OAID) client (no registry serves the HMS SDK, and HMS
// Core is a device service): without HMS Core it fails; with it the device has one OAID.
package com.huawei.hms.ads.identifier

import android.content.Context
import com.huawei.hms.api.hmsCoreId
import java.io.IOException

object AdvertisingIdClient {
    /**
     * Only the id; Huawei's Info also reports isLimitAdTrackingEnabled.
     */
    class Info(val id: String)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        return Info(hmsCoreId(context, "oaid") ?: throw IOException("HMS Core is not installed"))
    }
}
