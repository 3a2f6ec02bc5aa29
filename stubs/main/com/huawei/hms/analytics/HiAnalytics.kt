// Stand-in for Huawei's analytics SDK (no registry serves the HMS SDK, and its server is not
// rebuilt): each event is written to the log under the tag "HiAnalytics".
package com.huawei.hms.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class HiAnalyticsInstance {
    fun onEvent(name: String, params: Bundle) {
        Log.i("HiAnalytics", "$name ${params.keySet().sorted().associateWith { params.get(it) }}")
    }
}

object HiAnalytics {
    private val instance = HiAnalyticsInstance()

    @JvmStatic
    fun getInstance(context: Context) = instance
}
