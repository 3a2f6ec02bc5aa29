/*
 * Starts the whole app through AppTest and checks its wiring: which modules and view managers its
 * packages register, and that keys come from string resources. It also checks how mobile-services
 * detection chooses the user agent, and what MainActivity does on launch: shows a splash dialog,
 * requests notifications and roots React on the default renderer. The last two tests cover the
 * splash shown again once React's context is ready, and the forwarding of new intents and
 * permission results.
 */
package com.garvomex

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.common.UIManagerType
import com.eo.react_native_eo_webview.files.ChoosePhotoHelper
import com.facebook.react.ReactInstanceEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AppStartTest : AppTest() {
    @Test
    fun appPackagesGiveTheOwnModulesAndView() {
        start()
        // containsAll, so other modules may be present as well.
        assertTrue(bridge.modules.keys.containsAll(listOf("RNEoAnalytics", "RNEOPushNotifications", "RNEOSocialLogin", "RNEOUtilities")))
        assertTrue("RNEOWebView" in bridge.viewManagers.keys)
    }

    @Test
    fun keysComeFromTheAppResources() {
        start()
        assertEquals(app.getString(R.string.appmetrica_api_key), app.appmetricaKey)
        assertEquals(app.getString(R.string.appmetrica_app_id), app.appmetricaAppId)
        assertEquals(app.getString(R.string.facebook_app_id), app.facebookAppId)
        assertEquals(app.getString(R.string.appsflyer_key), app.appsflyerId)
        assertEquals(app.getString(R.string.google_oauth2_client_id_release), app.clientId)
    }

    @Test
    fun mobileServicesPreferGoogle() {
        start()
        // Robolectric's package manager starts with neither services package, so the user agent is
        // plain "android".
        assertFalse(app.isGooglePlayServicesAvailable)
        assertFalse(app.isHuaweiServicesAvailable)
        assertEquals("android", app.userAgent)
        install("com.huawei.hwid")
        assertTrue(app.isHuaweiServicesAvailable)
        assertEquals("android-huawei", app.userAgent)
        // Once both are installed Google wins: the other flag reads false although its package is
        // still installed.
        install("com.google.android.gms")
        assertTrue(app.isGooglePlayServicesAvailable)
        assertFalse(app.isHuaweiServicesAvailable)
        assertEquals("android", app.userAgent)
    }

    @Test
    fun activityShowsSplashAsksNotificationsAndRootsReactWithoutFabric() {
        start()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The content view's first child is React's root view.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
        assertEquals(UIManagerType.DEFAULT, root.uiManagerType)
    }

    @Test
    fun splashIsShownAgainWhenReactIsReady() {
        start()
        val first = ShadowDialog.getLatestDialog()
        // Reads the private mReactInstanceEventListeners field by reflection, so the test depends
        // on that field name.
        val listeners = app.reactNativeHost.reactInstanceManager.javaClass.getDeclaredField("mReactInstanceEventListeners")
            .apply { isAccessible = true }.get(app.reactNativeHost.reactInstanceManager) as Collection<*>
        // Invokes each listener as React Native would once its context is ready; the splash is
        // re-shown on the main thread, hence the idle below.
        listeners.forEach { (it as ReactInstanceEventListener).onReactContextInitialized(bridge.context as ReactContext) }
        shadowOf(activity.mainLooper).idle()
        assertFalse(first.isShowing)
        assertTrue(ShadowDialog.getLatestDialog() !== first && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun newIntentIsKeptAndPermissionResultsReachThePhotoChooser() {
        start()
        val intent = Intent("open")
        activity.onNewIntent(intent)
        // onNewIntent replaces the activity's intent.
        assertEquals(intent, activity.intent)
        var called = false
        // A settable static callback; request code 1 shows any code reaches it.
        ChoosePhotoHelper.onRequestPermissionsResult = { called = true }
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertTrue(called)
    }
}
