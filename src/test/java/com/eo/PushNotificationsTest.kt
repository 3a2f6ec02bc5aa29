/*
 * Robolectric tests of the push module and its FCM and Huawei services. They check which service
 * initialize enables, how the initial push and opened pushes are read from intent extras, and
 * which received messages and tokens become events.
 */
package com.eo

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.eo.react_native_eo_push_notifications.HuaweiPushNotificationsService
import com.eo.react_native_eo_push_notifications.RNEOPushNotificationsFCMService
import com.eo.react_native_eo_push_notifications.RNEOPushNotificationsModule
import com.facebook.react.bridge.ReadableMap
import com.garvomex.AppTest
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class PushNotificationsTest : AppTest() {
    private val push get() = module<RNEOPushNotificationsModule>()

    @Before
    fun freshProcess() {
        // initialPushChecked is static, so it would otherwise carry over from an earlier test in
        // the same process.
        RNEOPushNotificationsModule.initialPushChecked = false
    }

    private fun state(service: Class<*>) = app.packageManager.getComponentEnabledSetting(ComponentName(app, service))

    /**
     * Renders each event as "type data" to keep the comparisons short.
     */
    private fun pushes(name: String) = events(name).map { (it.data as ReadableMap).run { getString("type") + " " + getString("data") } }

    @Test
    fun initializeEnablesTheServiceOfTheDevice() {
        start()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(RNEOPushNotificationsFCMService::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(HuaweiPushNotificationsService::class.java))
        // With only Huawei services, initialize enables the Huawei service alone. Once Play
        // services are added, FCM is enabled and Huawei is disabled again, so only one of the two
        // is on in each case.
        install("com.huawei.hwid")
        push.initialize()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(HuaweiPushNotificationsService::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(RNEOPushNotificationsFCMService::class.java))
        assertEquals(1, logs("HmsMessaging").size)
        install("com.google.android.gms")
        push.initialize()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(RNEOPushNotificationsFCMService::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(HuaweiPushNotificationsService::class.java))
        // There is a single AppMetrica push init entry across both initialize calls.
        assertEquals(listOf("init com.garvomex"), logs("AppMetricaPush"))
    }

    @Test
    fun initialPushIsReportedOncePerProcess() {
        start()
        activity.intent = Intent().putExtra("payload", "{\"id\":1}")
        push.checkForInitialPushNotification()
        // The second call emits nothing, because the flag set by the first call stops it.
        push.checkForInitialPushNotification()
        assertEquals(listOf("fcm {\"id\":1}"), pushes("onInitialPushNotification"))
    }

    @Test
    fun openedPushesComeFromTheIntentExtras() {
        start()
        fun open(intent: Intent) = bridge.context.onNewIntent(activity, intent)
        // payload is preferred over data_message, and an empty payload falls back to data_message.
        // The Yandex open action reads only the ".extra.payload" extra. An empty data_message, or
        // no extras at all, emits nothing.
        open(Intent().putExtra("payload", "{\"a\":1}").putExtra("data_message", "{\"b\":2}"))
        open(Intent().putExtra("payload", "").putExtra("data_message", "{\"b\":2}"))
        open(Intent("com.yandex.metrica.push.action.OPEN").putExtra(".extra.payload", "{\"c\":3}"))
        open(Intent("com.yandex.metrica.push.action.OPEN").putExtra("payload", "{\"d\":4}"))
        open(Intent().putExtra("data_message", ""))
        open(Intent())
        assertEquals(listOf("fcm {\"a\":1}", "fcm {\"b\":2}", "yandex {\"c\":3}"), pushes("onRuntimePushNotification"))
    }

    @Test
    fun servicesEmitPushesAndTokens() {
        start()
        val fcm = Robolectric.buildService(RNEOPushNotificationsFCMService::class.java).create().get()
        // Only the valid JSON payload is emitted, re-serialized without the space. All three
        // messages still reach AppMetrica push.
        fcm.onMessageReceived(RemoteMessage.Builder("to").addData("payload", "{\"a\": 1}").build())
        fcm.onMessageReceived(RemoteMessage.Builder("to").addData("other", "x").build())
        fcm.onMessageReceived(RemoteMessage.Builder("to").addData("payload", "not json").build())
        assertEquals(listOf("fcm {\"a\":1}"), pushes("onRuntimePushNotification"))
        assertEquals(3, logs("AppMetricaPush").count { it.startsWith("push") })
        fcm.onNewToken("fcm-token")
        Robolectric.buildService(HuaweiPushNotificationsService::class.java).create().get().onNewToken("hms-token")
        // Tokens are emitted with their source type, in the order they arrive.
        val tokens = events("onNewToken").map { (it.data as ReadableMap).run { getString("type") + " " + getString("token") } }
        assertEquals(listOf("fcm fcm-token", "hms hms-token"), tokens)
    }
}
