/*
 * Bridges push notifications to JavaScript. On initialize it stores the React context in a shared
 * static field, chooses Firebase or Huawei delivery by enabling one messaging service and
 * disabling the other, and starts the matching push library. Both messaging services call the
 * shared emit, which only works once that context is set. Notification taps come from the launch
 * intent when JavaScript calls checkForInitialPushNotification, and from later intents through
 * onNewIntent, and each becomes a data-and-type event.
 */
package com.eo.react_native_eo_push_notifications

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.eo.android_utils.messages.MobileServicesApplication
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.huawei.hms.push.HmsMessaging
import com.yandex.metrica.push.YandexMetricaPush

class RNEOPushNotificationsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    init {
        // Registering here lets onNewIntent receive the intents delivered to the running activity.
        reactContext.addActivityEventListener(this)
    }

    override fun getName() = "RNEOPushNotifications"

    override fun initialize() {
        super.initialize()

        // Until this assignment, emit from either messaging service has no context and sends
        // nothing.
        sContext = reactContext

        val app = reactContext.applicationContext
        if (app is MobileServicesApplication) {
            // Play Services is checked first, so a device that has both stacks uses Firebase.
            if (app.isGooglePlayServicesAvailable) {
                disableService(app, this, HuaweiPushNotificationsService::class.java)
                enableService(app, this, RNEOPushNotificationsFCMService::class.java)
                YandexMetricaPush.init(app)
            }
            else if (app.isHuaweiServicesAvailable) {
                enableService(app, this, HuaweiPushNotificationsService::class.java)
                disableService(app, this, RNEOPushNotificationsFCMService::class.java)
                HmsMessaging.getInstance(reactContext).turnOnPush()
            }
            else {
                // With neither stack available, both services are disabled and no push messages
                // are received.
                disableService(app, this, HuaweiPushNotificationsService::class.java)
                disableService(app, this, RNEOPushNotificationsFCMService::class.java)
            }
        }
        else {
            // For other application types the service enable states are left as they are and only
            // the Metrica push library is started.
            YandexMetricaPush.init(app)
        }
    }

    @ReactMethod
    fun checkForInitialPushNotification() {
        // The flag lives in the companion object, so the launch intent is reported at most once
        // per process, even if the module is created again.
        if (initialPushChecked) {
            return
        }
        currentActivity?.intent?.let {
            handleIntent(it, true)
        }
        initialPushChecked = true
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent, false)
    }

    private fun handleIntent(intent: Intent, isInitial: Boolean) {
        var payload: String? = null
        var type: String? = null
        val extras = intent.extras
        // A Metrica open action reads only the .extra.payload extra; any other intent is treated
        // as a possible Firebase tap.
        val isFromYandex = intent.action == "com.yandex.metrica.push.action.OPEN"
        if (isFromYandex) {
            val key = ".extra.payload"
            if (extras != null && !extras.isEmpty) {
                if (extras.containsKey(key)) {
                    payload = extras.getString(key)
                    type = TYPE_YANDEX
                }
            }
        }
        else if (extras != null && !extras.isEmpty) {
            // payload is preferred, and data_message is used when payload is missing or empty;
            // either key marks the intent as fcm.
            if (extras.containsKey(FCM_KEY_PAYLOAD) || extras.containsKey(FCM_KEY_DATA_MESSAGE)) {
                payload = extras.getString(FCM_KEY_PAYLOAD)
                if (payload == null || payload.isEmpty()) {
                    payload = extras.getString(FCM_KEY_DATA_MESSAGE)
                }
                type = TYPE_FCM
            }
        }

        // Intents without a usable payload produce no event.
        if (!payload.isNullOrEmpty()) {
            // The launch intent goes out as onInitialPushNotification and later intents as
            // onRuntimePushNotification.
            val eventName = if (isInitial) PUSH_NOTIFICATION_EVENT_INITIAL else PUSH_NOTIFICATION_EVENT_RUNTIME
            val event = Arguments.createMap().apply {
                putString("data", payload)
                putString("type", type)
            }
            emit(eventName, event)
        }
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {

    }

    private fun disableService(context: Context, module: RNEOPushNotificationsModule, serviceClass: Class<*>) {
        val service = ComponentName(module.reactContext, serviceClass)
        // DONT_KILL_APP changes the component state without stopping the running app process.
        context.packageManager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    private fun enableService(context: Context, module: RNEOPushNotificationsModule, serviceClass: Class<*>) {
        val service = ComponentName(module.reactContext, serviceClass)
        context.packageManager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
    }

    companion object {

        var sContext: ReactApplicationContext? = null
        var initialPushChecked = false

        const val PUSH_NOTIFICATION_EVENT_INITIAL = "onInitialPushNotification"
        const val PUSH_NOTIFICATION_EVENT_RUNTIME = "onRuntimePushNotification"
        const val NEW_TOKEN_EVENT = "onNewToken"
        const val FCM_KEY_PAYLOAD = "payload"
        const val FCM_KEY_DATA_MESSAGE = "data_message"
        const val TYPE_FCM = "fcm"
        const val TOKEN_TYPE_FCM = "fcm"
        const val TOKEN_TYPE_HMS = "hms"
        const val TYPE_YANDEX  = "yandex"

        /**
         * Events go through the device event emitter of the stored context, and the call is a
         * no-op while sContext is null.
         */
        fun emit(name: String, eventData: WritableMap?) {
            sContext?.let {
                val emitter = it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                emitter?.emit(name, eventData)
            }
        }
    }
}
