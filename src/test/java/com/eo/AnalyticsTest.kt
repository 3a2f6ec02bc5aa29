/*
 * Robolectric tests of the analytics module. Each test calls start(), sometimes with service
 * packages installed, then calls module methods and checks promise values, emitted events and
 * logs. They cover identifiers, the installer name, AppsFlyer data, Google deferred deep links,
 * install referrers, event routing to Huawei or Firebase, and purchase logging.
 */
package com.eo

import com.eo.analytics.EoAnalyticsManager.Companion.dataContainer
import com.eo.react_native_eo_analytics.RNEoAnalyticsModule
import com.facebook.FacebookSdk
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.garvomex.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AnalyticsTest : AppTest() {
    /**
     * Declared as a getter, so the module is looked up on each use and not once at construction,
     * before start() has run.
     */
    private val analytics get() = module<RNEoAnalyticsModule>()

    @Test
    fun identifiersResolveAValueOrNull() {
        start()
        assertTrue(FacebookSdk.isInitialized())
        assertEquals(app.appmetricaAppId, call(analytics::getAppmetricaAppId).value)
        assertNotNull(call(analytics::getAppsflyerId).value)
        // With no service packages installed, each of these identifiers resolves null instead of
        // rejecting.
        for (method in listOf(analytics::getAdvertisingId, analytics::getFCMToken, analytics::getHMSToken, analytics::getFirebaseInstallationId,
                analytics::getFirebaseSessionId, analytics::getFirebaseAnalyticsAppInstanceId)) {
            assertNull(call(method).value)
        }
        // Installing the Huawei services package makes the HMS token available, and a second call
        // returns the same token.
        install("com.huawei.hwid")
        val token = call(analytics::getHMSToken).value as String
        assertEquals(token, call(analytics::getHMSToken).value)
        assertNotNull(call(analytics::getAdvertisingId).value)
    }

    @Test
    fun installerNameIsNormalised() {
        start()
        // The result is "none" when no installer is recorded. Dots become underscores, so
        // "com.android.vending" reads "com_android_vending".
        assertEquals("none", analytics.getInstallerPackageName())
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        assertEquals("com_android_vending", analytics.getInstallerPackageName())
    }

    @Test
    fun appsflyerDataIsEmittedReadAndReset() {
        start()
        // The test plays AnalyticsProvider's part: it stores the text, then invokes the callback.
        // The !! shows that start() has set both callbacks.
        dataContainer.appsflyerConversionData = "{\"af_status\":\"Organic\"}"
        dataContainer.onConversionDataSuccessCallback!!()
        dataContainer.appsflyerDeeplink = "{\"deep_link_value\":\"promo\"}"
        dataContainer.onDeeplinking!!()
        // Each callback emits exactly one event, whose data string equals the stored text.
        assertEquals(dataContainer.appsflyerConversionData, (events("onAppsflyerConversionData").single().data as ReadableMap).getString("data"))
        assertEquals(dataContainer.appsflyerDeeplink, (events("onAppsflyerDeeplink").single().data as ReadableMap).getString("data"))
        assertEquals("{\"deep_link_value\":\"promo\"}", call(analytics::getAppsflyerDeeplink).value)
        // After the resets, both getters resolve null.
        analytics.resetAppsflyerConversionData()
        analytics.resetAppsflyerDeeplink()
        assertNull(call(analytics::getAppsflyerConversionData).value)
        assertNull(call(analytics::getAppsflyerDeeplink).value)
    }

    @Test
    fun googleDeferredDeeplinkNowOrOnTheFirstWrite() {
        start()
        val preferences = app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0)
        // With no deeplink stored, the promise stays pending instead of resolving null.
        val later = JsPromise().also { analytics.getGoogleDeferredDeeplink(it.promise) }
        assertFalse(later.settled)
        // The first commit that adds a deeplink settles the waiting promise with it.
        preferences.edit().putString("deeplink", "garvomex://promo").commit()
        until { later.settled }
        assertEquals("garvomex://promo", (later.value as ReadableMap).getString("deeplink"))
        preferences.edit().putLong("timestamp", 42).commit()
        // With a deeplink already stored, the call resolves at once. The long timestamp 42 comes
        // back as the double 42.0 under "ts".
        val now = call(analytics::getGoogleDeferredDeeplink).value as ReadableMap
        assertEquals(42.0, now.getDouble("ts"), 0.0)

        // After the prefs are cleared, a write of only a timestamp settles the waiting promise
        // with null.
        preferences.edit().clear().commit()
        val other = JsPromise().also { analytics.getGoogleDeferredDeeplink(it.promise) }
        preferences.edit().putLong("timestamp", 1).commit()
        until { other.settled }
        assertNull(other.value)
    }

    @Test
    fun installReferrerFromGoogleOrHuawei() {
        start()
        // Neither a plain device nor Huawei services alone give referrer data. The Huawei app
        // store package does, with an empty URL and instantExperienceLaunched false.
        assertNull(call(analytics::getGoogleInstallReferrerData).value)
        install("com.huawei.hwid")
        assertNull(call(analytics::getGoogleInstallReferrerData).value)
        install("com.huawei.appmarket")
        val data = call(analytics::getGoogleInstallReferrerData).value as ReadableMap
        assertEquals("", data.getString("referrerUrl"))
        assertFalse(data.getBoolean("instantExperienceLaunched"))
    }

    @Test
    fun facebookDeferredAppLinkResolvesAMap() {
        start()
        // Resolves a map, not null.
        assertTrue(call(analytics::getFBDeferredAppLinkData).value is ReadableMap)
    }

    @Test
    fun eventsGoToHuaweiWithKnownTypesOnly() {
        start("com.huawei.hwid")
        // Holds a string, a number, a boolean, a nested map and an entry with an empty key. Only
        // the first three reach the log.
        val params = JavaOnlyMap.of("s", "x", "n", 1, "b", true, "m", JavaOnlyMap(), "", "empty")
        analytics.sendEvent("app.open", params)
        analytics.sendEventToFirebase("app.open", params)
        // The number is logged as 1.0 and the keys appear as b, n, s. The Firebase variant turns
        // "app.open" into "app__open".
        assertEquals(listOf("app.open {b=true, n=1.0, s=x}", "app__open {b=true, n=1.0, s=x}"), logs("HiAnalytics"))
    }

    @Test
    fun eventsGoToFirebaseWithPlayServices() {
        // With Play services also installed, neither call logs to HiAnalytics, so Google is chosen
        // over Huawei.
        start("com.google.android.gms", "com.huawei.hwid")
        analytics.sendEvent("app.open", null)
        analytics.sendEventToFirebase("app.open", null)
        assertTrue(logs("HiAnalytics").isEmpty())
    }

    @Test
    fun badPurchasesAreRecordedNotThrown() {
        start()
        // Sends a comma decimal and an unknown currency. The test has no assertions and passes
        // only if none of these calls throws.
        analytics.logFacebookPurchase("9,99", "USD")
        analytics.logFacebookPurchase("9.99", "DOLLARS")
        analytics.logFacebookPurchase("9.99", "USD")
        analytics.logFirebasePurchase(9.99f, "USD")
        analytics.reportErrorAppmetrica("boom")
        analytics.setUserId("user-1")
    }
}
