// Stand-in for AppMetrica's push SDK (no registry serves it, and its push server is not rebuilt):
// starting it and each push it is handed are written to the log under the tag "AppMetricaPush".
package com.yandex.metrica.push

import android.content.Context
import android.util.Log

object YandexMetricaPush {
    @JvmStatic
    fun init(context: Context) {
        Log.i("AppMetricaPush", "init ${context.packageName}")
    }
}
