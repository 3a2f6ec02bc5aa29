/*
 * Supplies the WebView view manager and forwards every activity result that React receives to
 * RNEOWebViewManager's static handler. The listener is registered when React asks for view
 * managers, so results reach the manager only after that request.
 */
package com.eo.react_native_eo_webview

import android.app.Activity
import android.content.Intent
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Gives the RNEOWebView view manager and hands it the activity results (camera, gallery). */
class RNEOWebViewPackage : ReactPackage, ActivityEventListener {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return emptyList()
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        reactContext.addActivityEventListener(this)
        return listOf(RNEOWebViewManager())
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        RNEOWebViewManager.onActivityResult(activity, requestCode, resultCode, data)
    }

    /**
     * New intents are ignored; only activity results are forwarded.
     */
    override fun onNewIntent(intent: Intent?) {}
}
