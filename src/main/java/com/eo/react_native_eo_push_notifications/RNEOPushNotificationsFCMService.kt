/*
 * Handles Firebase messages and token refreshes. A message whose data holds a payload entry that
 * parses as JSON is emitted to JavaScript as a runtime push event typed fcm. Every message is then
 * handed to the Metrica messaging service, and each new token is emitted as an onNewToken event
 * typed fcm.
 */
package com.eo.react_native_eo_push_notifications

import com.facebook.react.bridge.Arguments
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.yandex.metrica.push.firebase.MetricaMessagingService
import org.json.JSONObject

open class RNEOPushNotificationsFCMService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (message.data[RNEOPushNotificationsModule.FCM_KEY_PAYLOAD] != null) {
            val payload = message.data[RNEOPushNotificationsModule.FCM_KEY_PAYLOAD]
            try {
                // A payload that is not valid JSON throws here, and the empty catch drops it, so
                // no event is sent for it; the event carries the re-serialized JSON, not the raw
                // string.
                val json = JSONObject(payload.toString())
                val event = Arguments.createMap().apply {
                    putString("data", json.toString())
                    putString("type", RNEOPushNotificationsModule.TYPE_FCM)
                }
                RNEOPushNotificationsModule.emit(RNEOPushNotificationsModule.PUSH_NOTIFICATION_EVENT_RUNTIME, event)
            } catch (throwable: Throwable) {}
        }


        // This runs for every message, whether or not it had a payload or the payload parsed.
        val messagingService = MetricaMessagingService()
        messagingService.processPush(this, message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val event = Arguments.createMap().apply {
            putString("type", RNEOPushNotificationsModule.TOKEN_TYPE_FCM)
            putString("token", token)
        }
        // Any failure while emitting the token is swallowed, so token refresh never throws out of
        // the service.
        try {
            RNEOPushNotificationsModule.emit(RNEOPushNotificationsModule.NEW_TOKEN_EVENT, event)
        } catch (throwable: Throwable) {
        }
    }
}
