// Stand-in for Huawei HMS Core's availability check (no registry serves the HMS SDK): HMS Core
// counts as available when its package, com.huawei.hwid, is installed on the device.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager
import java.util.UUID

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileNoticeAvailable(context: Context): Int {
        return if (isInstalled(context, HMS_CORE_PACKAGE)) SUCCESS else SERVICE_MISSING
    }

    companion object {
        private const val HMS_CORE_PACKAGE = "com.huawei.hwid"
        internal const val SUCCESS = 0
        private const val SERVICE_MISSING = 1
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** Whether [packageName] is installed on the device. */
internal fun isInstalled(context: Context, packageName: String): Boolean {
    return try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** An id that HMS Core keeps for this app under [name]: made once, then the same on every call. */
internal fun hmsCoreId(context: Context, name: String): String? {
    if (HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(context) != HuaweiApiAvailability.SUCCESS) {
        return null
    }
    // Ids live in this app's preferences, so clearing its data renews them; a real OAID is shared
    // by every app on the device.
    val preferences = context.getSharedPreferences("hms_core", Context.MODE_PRIVATE)
    return preferences.getString(name, null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString(name, it).apply() }
}
