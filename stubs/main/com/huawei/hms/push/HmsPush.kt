// Stand-in for Huawei's push SDK (no registry serves the HMS SDK, and its push service is not
// rebuilt): the messaging service base class, and turning push on, which is written to the log
// under the tag "HmsMessaging".
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class HmsMessageService : Service() {
    open fun onNewToken(token: String?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class HmsMessaging private constructor(private val context: Context) {
    /**
     * Returns nothing, whereas Huawei's turnOnPush returns a Task to listen on.
     */
    fun turnOnPush() {
        Log.i("HmsMessaging", "push turned on for ${context.packageName}")
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = HmsMessaging(context)
    }
}
