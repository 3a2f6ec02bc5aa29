/*
 * Hosts the React Native screen named by getMainComponentName and prepares the process around it
 * before the React activity starts. onCreate runs its steps in a fixed order: native plot library
 * setup, edge-to-edge layout flags, splash screen, a React instance listener that reopens the
 * splash, screen orientation, the notification permission request, and only then super.onCreate
 * with no saved state. Permission results are forwarded to the WebView photo picker callback. The
 * nested delegate renders through a legacy, non-Fabric root view.
 */
package com.garvomex

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import com.eo.RNGarvoMexMobilePlot.RNGarvoMexMobilePlotApplication
import com.eo.react_native_eo_webview.files.ChoosePhotoHelper
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.google.firebase.crashlytics.FirebaseCrashlytics
import androidx.core.content.ContextCompat
import androidx.core.app.ActivityCompat
import org.devio.rn.splashscreen.SplashScreen

class MainActivity : ReactActivity() {
    // Added in onCreate and removed in onDestroy, so a finished activity is not called back
    private var reactInstanceListener: ReactInstanceEventListener? = null

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String {
        return "GarvoMexReactNative"
    }

    /**
     * Returns the {@link ReactActivityDelegate} used by this activity.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return MainActivityDelegate(this, mainComponentName)
    }

    private fun initNdk() {
        RNGarvoMexMobilePlotApplication.init(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first, with the activity as context, before the React setup and super.onCreate
        // below.
        initNdk()
        // Lets content draw behind the status bar while keeping layout insets stable.
        this.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        try {
            // Shown before super.onCreate; a failure is only reported to Crashlytics, so a splash
            // error does not stop startup.
            SplashScreen.show(this, R.style.SplashScreenTheme, false)
        } catch (exception: Exception) {
            FirebaseCrashlytics.getInstance().recordException(exception)
        }
        (application as MainApplication).reactNativeHost.reactInstanceManager.addReactInstanceEventListener(ReactInstanceEventListener { context: ReactContext? ->
            try {
                // Called when the React instance reports an initialized context: the splash is
                // hidden and immediately shown again, and errors from either call are recorded
                // rather than thrown.
                SplashScreen.hide(this)
                SplashScreen.show(this, R.style.SplashScreenTheme, false)
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }.also { reactInstanceListener = it })

        // Below Android 6.0 (API 23) the screen is locked to portrait; on newer versions the
        // user's rotation setting decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        // Android 13+ requires asking for the notification permission at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The request code 101 is not checked when the answer arrives;
            // onRequestPermissionsResult treats every result the same way.
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                101
            )
        }

        // Passing null drops any saved instance state, so after a process restart the activity and
        // its React view start fresh instead of restoring saved fragments.
        super.onCreate(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        reactInstanceListener?.let { (application as MainApplication).reactNativeHost.reactInstanceManager.removeReactInstanceEventListener(it) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest intent rather than
        // the one that first launched the activity.
        setIntent(intent)
    }

    /**
     *  Callback to detect if permissions for choosing a photo in the WebView were granted
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Invoked for every permission result whatever its request code, including the
        // notification request made in onCreate; nothing happens when the callback is null.
        ChoosePhotoHelper.onRequestPermissionsResult?.invoke()
    }

    /**
     * Creates the root view with Fabric disabled.
     */
    class MainActivityDelegate(activity: ReactActivity?, mainComponentName: String?) :
        ReactActivityDelegate(activity, mainComponentName) {
        override fun createRootView(): ReactRootView {
            // setIsFabric(false) keeps this root view on the legacy renderer.
            return ReactRootView(context).apply { setIsFabric(false) }
        }
    }
}
