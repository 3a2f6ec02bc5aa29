// Stand-in for the HMS push token service (no registry serves the HMS SDK, and HMS Core is a
// device service): without HMS Core getToken fails; with it the app gets one token per install.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.api.hmsCoreId
import com.huawei.hms.common.ApiException

class HmsInstanceId private constructor(private val context: Context) {
    fun getToken(appId: String?, scope: String): String {
        if (appId.isNullOrEmpty()) {
            throw ApiException("No app id for scope $scope")
        }
        return hmsCoreId(context, "token:$appId:$scope") ?: throw ApiException("HMS Core is not installed")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HmsInstanceId(context)
    }
}
