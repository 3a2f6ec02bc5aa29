/*
 * Holds the WebView that React shows and tears it down when React drops the view. The WebView can
 * be set only through addWebView, which also sizes it to fill the frame.
 */
package com.eo.react_native_eo_webview

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout

/** The view that RNEOWebViewManager hands to React: a frame that holds one WebView. */
class EOWebViewLayout(context: Context) : FrameLayout(context) {
    var webView: WebView? = null
        private set

    /** When set, long-pressing an image shows no "Save" menu. */
    var disableContextMenu = false

    fun addWebView(webView: WebView) {
        this.webView = webView
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** React dropped the view: the WebView stops and releases what it holds. */
    fun onViewDropped() {
        // Loading stops first, then the WebView leaves the layout, and only then is it destroyed.
        // If no WebView was ever added, nothing happens.
        webView?.let {
            it.stopLoading()
            removeView(it)
            it.destroy()
        }
    }
}
