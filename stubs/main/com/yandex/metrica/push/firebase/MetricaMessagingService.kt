// Stand-in for AppMetrica push's Firebase message handler (no registry serves it): each message
// it is handed is written to the log under the tag "AppMetricaPush".
package com.yandex.metrica.push.firebase

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.RemoteMessage

class MetricaMessagingService {
    fun processPush(context: Context, message: RemoteMessage) {
        Log.i("AppMetricaPush", "push ${message.data}")
    }
}
