// Stand-in for Huawei AppGallery's install referrer client (no registry serves the HMS SDK, and
// the referrer is the store's): without AppGallery the service is unavailable; with it, the
// details are the install's own (no referrer text, the install time from the package manager).
package com.huawei.hms.ads.installreferrer.api

import android.content.Context
import com.huawei.hms.api.isInstalled

interface InstallReferrerStateListener {
    fun onInstallReferrerSetupFinished(responseCode: Int)

    fun onInstallReferrerServiceDisconnected()
}

class ReferrerDetails(
    private val installReferrer: String,
    private val referrerClickTimestampSeconds: Long,
    private val installBeginTimestampSeconds: Long
) {
    fun getInstallReferrer() = installReferrer

    fun getReferrerClickTimestampSeconds() = referrerClickTimestampSeconds

    fun getInstallBeginTimestampSeconds() = installBeginTimestampSeconds
}

class InstallReferrerClient private constructor(private val context: Context) {
    private var connected = false

    fun startConnection(listener: InstallReferrerStateListener) {
        connected = isInstalled(context, APP_GALLERY_PACKAGE)
        // The listener is called before startConnection returns; the store's client answers later,
        // after binding its service.
        listener.onInstallReferrerSetupFinished(if (connected) InstallReferrerResponse.OK else InstallReferrerResponse.SERVICE_UNAVAILABLE)
    }

    fun getInstallReferrer(): ReferrerDetails {
        check(connected) { "Not connected" }
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        return ReferrerDetails("", 0, installed / 1000)
    }

    fun endConnection() {
        connected = false
    }

    class Builder(private val context: Context) {
        fun build() = InstallReferrerClient(context)
    }

    object InstallReferrerResponse {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val SERVICE_UNAVAILABLE = 1
        const val FEATURE_NOT_SUPPORTED = 2
        const val DEVELOPER_ERROR = 3
    }

    companion object {
        private const val APP_GALLERY_PACKAGE = "com.huawei.appmarket"

        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}
