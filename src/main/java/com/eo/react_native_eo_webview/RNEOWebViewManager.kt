/*
 * Hosts an Android WebView inside an EOWebViewLayout as a React Native native view, and reports
 * page activity to JavaScript as bubbling events. createViewInstance builds and configures each
 * WebView, wiring navigation, popup windows, progress, file choosing, downloads and the image
 * context menu, while the `url` and `cookies` props drive loading. Every callback ends in
 * emitEvent, which needs the layout's context to be a ReactContext and the event name to be one of
 * the exported constants. The companion's static maps hold pending file-chooser callbacks per
 * layout, and a single shared photo helper serves whichever chooser is open, so a choice reaches
 * the page only after onActivityResult forwards it. onDropViewInstance clears a dropped layout's
 * entries.
 */
package com.eo.react_native_eo_webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.view.ContextThemeWrapper

import com.eo.react_native_eo_webview.files.ChoosePhotoCallback
import com.eo.react_native_eo_webview.files.ChoosePhotoHelper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.modules.permissions.PermissionsModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * React Native manager registered under REACT_CLASS. Each instance it creates pairs one layout
 * with one WebView, and both the prop setters and the events address that layout.
 */
class RNEOWebViewManager : SimpleViewManager<EOWebViewLayout>() {

    /**
     * Client for the main WebView: errors become onError events and every navigation is
     * intercepted. It casts the WebView's parent to EOWebViewLayout, so the WebView must sit
     * directly inside its layout or these casts throw.
     */
    class MyWebViewClient : WebViewClient() {
        override fun onReceivedError(view: WebView?,
                                     request: WebResourceRequest?,
                                     error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            val params = Arguments.createMap()
            // The url and the error code are each added only when the request or error is present
            // and the API level has the needed accessor. JavaScript may therefore get an onError
            // with either key missing.
            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                params.putString("url", request.url.toString())
            }
            // WebResourceError.errorCode is read only from M upward, so on LOLLIPOP the event
            // carries the url but no code.
            if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                params.putInt("errorCode", error.errorCode)
            }
            emitEvent(view!!.parent as EOWebViewLayout, "onError", params)
        }

        override fun onReceivedHttpError(view: WebView?,
                                         request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            val params = Arguments.createMap()
            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                params.putString("url", request.url.toString())
            }
            // Here errorCode is the HTTP status of the response, for example 404. onError
            // therefore carries network error codes and HTTP statuses under the same key.
            if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                params.putInt("errorCode", errorResponse.statusCode)
            }
            emitEvent(view!!.parent as EOWebViewLayout, "onError", params)
        }

        /**
         * Leaves SSL errors to the default WebViewClient handling, which cancels the load.
         */
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }

        /**
         * onUrlChanged is emitted for every URL before any routing. Any URL starting with "http",
         * https included, is reloaded in this same WebView. Anything else, such as a tel: link,
         * goes to checkAndHandleScheme. Returning true tells WebView that the app has handled the
         * navigation itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val params = Arguments.createMap()
            params.putString("url", url)
            val parentLayout = view.parent as EOWebViewLayout
            emitEvent(parentLayout, "onUrlChanged", params)
            // http拦截
            if (url.startsWith("http")) {
                view.loadUrl(url)
            } else {
                checkAndHandleScheme(parentLayout, view, url)
            }
            return true
        }
    }

    /**
     * When true, the long-press listener in createViewInstance returns before adding the
     * save-image item.
     */
    @ReactProp(name = "disableContextMenu")
    fun disableContextMenu(eoWebViewLayout: EOWebViewLayout, value: Boolean) {
        eoWebViewLayout.disableContextMenu = value
    }

    /**
     * Maps each native event name to the JavaScript prop that receives it in the bubbling phase.
     * Every name passed to emitEvent is listed here.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        return MapBuilder.builder<String, Any>()
                .put("onProgress",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onProgress")))
                .put("onUrlChanged",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onUrlChanged")))
                .put("onError",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onError")))
                .put("onDownloadStarted",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onDownloadStarted")))
                .put("onDownloadFinished",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onDownloadFinished")))
                .put("onUnsupportedUrl",
                        MapBuilder.of("phasedRegistrationNames",
                                MapBuilder.of(EVENT_BUBBLED, "onUnsupportedUrl")))
                .build()
    }

    /**
     * Writes each cookie entry into the process-wide CookieManager as "key=value" for its domain;
     * for example {domain: D, key: "k", value: "v"} becomes setCookie(D, "k=v"). An empty array
     * does nothing, so cookies already set stay. Entries that are null, or that lack a non-empty
     * domain, key or value, are skipped. Any exception ends the loop silently, and cookies already
     * written are kept.
     */
    @ReactProp(name = "cookies")
    fun setCookies(eoWebViewLayout: EOWebViewLayout, cookies: ReadableArray) {
        if (cookies.size() == 0) {
            return
        }
        try {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            for (i in 0 until cookies.size()) {
                val cookieItem = cookies.getMap(i) ?: continue

                val domain: String? = if (cookieItem.hasKey("domain")) cookieItem.getString("domain") else null
                val key: String? = if (cookieItem.hasKey("key")) cookieItem.getString("key") else null
                val value: String? = if (cookieItem.hasKey("value")) cookieItem.getString("value") else null
                // 校验参数
                if (domain.isNullOrEmpty() || key.isNullOrEmpty() || value.isNullOrEmpty()) {
                    continue
                }
                cookieManager.setCookie(domain, "$key=$value")
            }
            // Before LOLLIPOP, cookies are flushed through CookieSyncManager; later versions skip
            // this step.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val cookieSyncManager = CookieSyncManager.createInstance(eoWebViewLayout.context)
                // 强制同步Cookie操作
                cookieSyncManager.sync()
            }
        } catch (e: Exception) {}
    }

    /**
     * Loads the given URL each time the prop changes. If the layout has no WebView yet, the value
     * is dropped.
     */
    @ReactProp(name = "url")
    fun setUrl(eoWebViewLayout: EOWebViewLayout, url: String) {
        eoWebViewLayout.webView?.loadUrl(url)
    }

    /**
     * Builds the layout and its WebView and attaches all listeners, clients and settings. The
     * returned layout is what every prop setter and event refers to.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun createViewInstance(context: ThemedReactContext): EOWebViewLayout {
        val eoWebViewLayout = EOWebViewLayout(context)
        // Prefers the current Activity and its theme, so the WebView and its menus use the
        // Activity's styling. When no Activity is attached, it falls back to the React context.
        val theme = context.currentActivity?.theme ?: context.theme
        val baseContext = context.currentActivity ?: context
        val webView = try {
            WebView(ContextThemeWrapper(baseContext, theme))
        } catch (ex: Exception) {
            // If constructing with that context throws, creation is retried on a context derived
            // with an empty Configuration.
            WebView(ContextThemeWrapper(baseContext.createConfigurationContext(Configuration()), theme))
        }
        eoWebViewLayout.addWebView(webView)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_DEBUGGABLE is masked out of the app flags, and a zero result means a
            // non-debuggable build. Only debuggable builds turn on WebView content debugging, and
            // a RuntimeException from that call is ignored.
            val isReleaseBuild = 0 == context.applicationContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
            if (!isReleaseBuild) {
                try {
                    WebView.setWebContentsDebuggingEnabled(true)
                } catch (ex: RuntimeException) {
                }
            }
        }
        // Page-triggered downloads use only the URL. The download starts only after the storage
        // permission resolves as granted.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            requestPermission(context) {
                downloadFile(context, eoWebViewLayout, url)
            }
        }


        // Adds a save item to the long-press menu only for image hits (IMAGE_TYPE or
        // SRC_IMAGE_ANCHOR_TYPE). Other hit types, and disableContextMenu being true, leave the
        // menu untouched.
        webView.setOnCreateContextMenuListener { menu, v, menuInfo ->
            if (eoWebViewLayout.disableContextMenu) {
                return@setOnCreateContextMenuListener
            }
            val result = webView.hitTestResult
            if (result != null) {
                if ((result.type != WebView.HitTestResult.IMAGE_TYPE && result.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    return@setOnCreateContextMenuListener
                }
                menu?.add(Menu.NONE, CONTEXT_MENU_ID_DOWNLOAD_IMAGE, Menu.NONE, R.string.save)?.setOnMenuItemClickListener {
                    try {
                        // The hit test is read again at click time, and its extra is taken as the
                        // image URL. That URL may be a data URL, which downloadFile decodes.
                        val clickResult = webView.hitTestResult
                        if (clickResult != null) {
                            val url: String? = clickResult.extra
                            // Runtime permission requests exist only from M upward, so older
                            // versions download right away.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                requestPermission(context) {
                                    downloadFile(context, eoWebViewLayout, url)
                                }
                            } else {
                                downloadFile(context, eoWebViewLayout, url)
                            }
                        }
                    } catch (ex: Exception) {
                    }
                    // Returning true marks the click as consumed, whether or not the download
                    // succeeded.
                    return@setOnMenuItemClickListener true
                }
            }
        }



        webView.setWebViewClient(MyWebViewClient())
        // These two settings make window.open and target=_blank reach onCreateWindow below instead
        // of loading in place.
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.setSupportMultipleWindows(true)

        webView.setWebChromeClient(object : WebChromeClient() {
            // Creates a throwaway child WebView as the popup target and hands it back through the
            // transport message. The child never shows a page. Its first navigation URL is passed
            // to checkAndHandleScheme, which tries to open it in an external app, and then the
            // child is removed and destroyed.
            override fun onCreateWindow(parentView: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {

                // Posting the teardown defers it until the current callback on childView has
                // returned, so the WebView is not destroyed while still inside its own callback.
                fun destroyWebView(parentView: WebView, childView: WebView, view: WebView?) {
                    parentView.post({
                        parentView.removeView(childView)
                        view?.clearHistory()
                        view?.clearCache(true)
                        view?.onPause()
                        view?.removeAllViews()
                        view?.destroy()
                    })
                }

                if (parentView != null && resultMsg != null) {
                    val childView = WebView(parentView.context)
                    parentView.addView(childView)
                    // The transport must be filled in before sendToTarget, because sending is what
                    // lets WebView route the new window's load into childView.
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    transport.webView = childView
                    resultMsg.sendToTarget()
                    // Mirrors MyWebViewClient's error reporting, but emits through the captured
                    // layout, because the child's parent is the WebView and not an
                    // EOWebViewLayout.
                    childView.webViewClient = object : WebViewClient() {
                        override fun onReceivedError(view: WebView?,
                                                     request: WebResourceRequest?,
                                                     error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                            val params = Arguments.createMap()
                            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                params.putString("url", request.url.toString())
                            }
                            if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                params.putInt("errorCode", error.errorCode)
                            }
                            emitEvent(eoWebViewLayout, "onError", params)
                        }

                        override fun onReceivedHttpError(view: WebView?,
                                                         request: WebResourceRequest?,
                                                         errorResponse: WebResourceResponse?) {
                            super.onReceivedHttpError(view, request, errorResponse)
                            val params = Arguments.createMap()
                            if (request != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                params.putString("url", request.url.toString())
                            }
                            if (errorResponse != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                params.putInt("errorCode", errorResponse.statusCode)
                            }
                            emitEvent(eoWebViewLayout, "onError", params)
                        }

                        override fun onReceivedSslError(
                            view: WebView?,
                            handler: SslErrorHandler?,
                            error: SslError?
                        ) {
                            super.onReceivedSslError(view, handler, error)
                        }

                        // Every navigation in the popup, http or not, goes through an ACTION_VIEW
                        // intent, and unresolvable ones become onUnsupportedUrl. Returning true
                        // stops the child from loading the URL itself.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String?
                        ): Boolean {
                            // URL如果能跳转则跳转，不能的话通知给业务层
                            checkAndHandleScheme(eoWebViewLayout, view, url);
                            // 移除并销毁新窗口
                            destroyWebView(parentView, childView, view)

                            return true
                        }

                    }
                }

                return true
            }

            // Progress runs from 0 to 100 and is forwarded unchanged as onProgress.
            override fun onProgressChanged(view: WebView?, progress: Int) {
                val params = Arguments.createMap()
                params.putInt("progress", progress)
                emitEvent(eoWebViewLayout, "onProgress", params)
            }

            // Stores the page's callback for this layout, replacing any earlier one, then opens
            // the photo chooser. Returning true commits the app to calling the callback later,
            // which initAndShowPhotoChooser does on choose or cancel.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri?>?>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                sViewsValueCallbacks[eoWebViewLayout] = filePathCallback
                initAndShowPhotoChooser(eoWebViewLayout, context)
                return true
            }

            // The single-Uri variants keep their callback in the separate old-callback map. The
            // chooser answers whichever map holds an entry for the layout.
            open fun openFileChooser(filePathCallback: ValueCallback<Uri?>, acceptType: String?) {
                sViewsOldValueCallbacks[eoWebViewLayout] = filePathCallback
                initAndShowPhotoChooser(eoWebViewLayout, context)
            }

            override fun openFileChooser(filePathCallback: ValueCallback<Uri?>, acceptType: String?, capture: String?) {
                sViewsOldValueCallbacks[eoWebViewLayout] = filePathCallback
                initAndShowPhotoChooser(eoWebViewLayout, context)
            }

        })

        // JavaScript is enabled after the clients are set. Third-party cookies are allowed from
        // LOLLIPOP upward, and any failure during CookieManager setup is ignored.
        webView.settings.javaScriptEnabled = true
        try {
            val cookieManager = CookieManager.getInstance()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true)
            }
        } catch (e: Exception) { }
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = true // 支持放大缩小
        webView.settings.displayZoomControls = false
        webView.settings.allowContentAccess = true
        // File and content URLs may load, but pages loaded from file URLs cannot read other file
        // content or cross-origin content.
        webView.settings.allowFileAccess = true
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccessFromFileURLs = false
        // Wide viewport with overview mode lays pages out at their own viewport width and zooms
        // out to fit the screen. Pinch zoom works, with the on-screen zoom buttons hidden.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        return eoWebViewLayout
    }

    /**
     * Removes the layout's pending chooser callbacks so the static maps no longer reference the
     * dropped view. It then restarts the input method on the layout's WebView before the default
     * drop handling runs.
     */
    override fun onDropViewInstance(eoWebViewLayout: EOWebViewLayout) {
        eoWebViewLayout.onViewDropped()
        sViewsValueCallbacks.remove(eoWebViewLayout)
        sViewsOldValueCallbacks.remove(eoWebViewLayout)
        val imm = eoWebViewLayout.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.restartInput(eoWebViewLayout.webView)
        super.onDropViewInstance(eoWebViewLayout)
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    companion object {

        private const val REACT_CLASS = "RNEOWebView"
        private const val CONTEXT_MENU_ID_DOWNLOAD_IMAGE = 1
        private const val EVENT_BUBBLED = "bubbled"

        /**
         * Pending file-chooser callbacks, keyed by layout: the array form comes from
         * onShowFileChooser and the single-Uri form from openFileChooser. Both maps are static, so
         * they span all instances.
         */
        private val sViewsValueCallbacks = HashMap<EOWebViewLayout, ValueCallback<Array<Uri?>?>>()
        private val sViewsOldValueCallbacks = HashMap<EOWebViewLayout, ValueCallback<Uri?>>()

        /**
         * One helper serves all layouts, so opening a chooser in one view replaces any helper
         * still waiting for another.
         */
        private var sChoosePhotoHelper: ChoosePhotoHelper? = null

        /**
         * Sends an event to JavaScript, addressed by the layout's view id. The layout's context
         * must be a ReactContext or the cast throws.
         */
        fun emitEvent(viewLayout: EOWebViewLayout, eventName: String, params: WritableMap) {
            val reactContext = viewLayout.context as ReactContext
            reactContext.getJSModule(RCTEventEmitter::class.java)!!.receiveEvent(viewLayout.id, eventName, params)
        }

        /**
         * Routes by URL form. Base64 JPEG or PNG data URLs are decoded and saved as pictures,
         * other data URLs are ignored, and everything else goes to DownloadManager in the public
         * Downloads folder. For example, "data:image/png;base64,<payload>" becomes
         * saveBase64ToFile with "deposit_image.png", "image/png" and only the payload. A null URL
         * returns at once.
         */
        private fun downloadFile(context: ThemedReactContext, eoWebViewLayout: EOWebViewLayout, url: String?) {
            val uri = Uri.parse(url ?: return) ?: return
            val urlString = uri.toString()
            when {
                urlString.startsWith("data:image/jpeg;base64,") -> {
                    saveBase64ToFile(context, eoWebViewLayout, "deposit_image.jpg", "image/jpeg", urlString.substringAfter("data:image/jpeg;base64,"))
                }
                urlString.startsWith("data:image/png;base64,") -> {
                    saveBase64ToFile(context, eoWebViewLayout, "deposit_image.png", "image/png", urlString.substringAfter("data:image/png;base64,"))
                }
                urlString.startsWith("data:") -> {
                }
                else -> {
                    // With no content disposition or MIME type given, guessFileName derives the
                    // saved name from the URL's path.
                    val fileName = URLUtil.guessFileName(url, null, null)
                    val request = try {
                        DownloadManager.Request(uri).apply {
                            allowScanningByMediaScanner()
                            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        }
                    } catch (ex: IllegalArgumentException) {
                        // DownloadManager takes only http and https links, not blob: or others
                        return
                    }
                    // Each download has its own receiver, which waits for this download's id
                    var downloadId = -1L
                    // 注册以文件下载完成事件
                    context.registerReceiver(object : BroadcastReceiver() {
                        // Matches the completion broadcast by id, because downloadId stays -1
                        // until enqueue returns and broadcasts for other downloads fail the check.
                        // On a match it reports the downloaded file's content URI as
                        // onDownloadFinished; the URI may be null if the manager cannot resolve
                        // it. It then resets the id and unregisters itself, so each receiver fires
                        // once.
                        override fun onReceive(receiverContext: Context?, intent: Intent?) {
                            if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                                val id: Long? = intent?.extras?.getLong(DownloadManager.EXTRA_DOWNLOAD_ID)
                                if (id != null && id == downloadId) {
                                    val downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                    val downloadUri = downloadManager.getUriForDownloadedFile(id)
                                    val params = Arguments.createMap().apply {
                                        putString("filePath", downloadUri?.toString())
                                    }
                                    emitEvent(eoWebViewLayout, "onDownloadFinished", params)
                                    // 获取已经下完成去并恢复值
                                    downloadId = -1
                                    context.unregisterReceiver(this)
                                }
                            }
                        }
                    }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                    // The receiver is registered before enqueue, and downloadId is assigned here.
                    // onDownloadStarted is sent right after queuing, not when bytes start
                    // arriving.
                    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    downloadId = downloadManager.enqueue(request)
                    emitEvent(eoWebViewLayout, "onDownloadStarted", Arguments.createMap())
                }
            }
        }

        /**
         * Asks for WRITE_EXTERNAL_STORAGE through React Native's permissions module, and runs
         * successCallback only when the request resolves to the string "granted". A missing
         * module, a denial or any rejection ends silently, with no event.
         */
        private fun requestPermission(context: ThemedReactContext, successCallback: () -> Unit) {
            val permissionsModule = context.getNativeModule(PermissionsModule::class.java) ?: return
            permissionsModule.requestPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    object : Promise {
                        override fun resolve(value: Any?) {
                            if (value == "granted") {
                                successCallback()
                            }
                        }

                        override fun reject(code: String?) {}

                        override fun reject(code: String?, userInfo: WritableMap) {}

                        override fun reject(code: String?, message: String?) {}

                        override fun reject(code: String?, message: String?, userInfo: WritableMap) {}

                        override fun reject(code: String?, throwable: Throwable?) {}

                        override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) {}

                        override fun reject(code: String?, message: String?, throwable: Throwable?) {}

                        override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {}

                        override fun reject(throwable: Throwable?) {}

                        override fun reject(throwable: Throwable?, userInfo: WritableMap?) {}
                    }
            )
        }

        /**
         * Decodes the payload and stores it as a picture. From Q upward it inserts a MediaStore
         * row under Pictures marked IS_PENDING, writes the bytes, then clears the flag so the
         * image becomes visible only once complete. The content URI is then reported.
         */
        private fun saveBase64ToFile(context: ThemedReactContext, eoWebViewLayout: EOWebViewLayout, fileName: String, mimeType: String, base64Data: String) {
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
                val resolver: ContentResolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values)
                uri?.let {
                    resolver.openOutputStream(it)?.use { stream ->
                        stream.write(bytes)
                    }
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(it, values, null, null)
                    val params = Arguments.createMap().apply {
                        putString("filePath", it.toString())
                    }
                    emitEvent(eoWebViewLayout, "onDownloadFinished", params)
                }
            } else {
                // Before Q the file goes straight into the public Pictures folder. createTempFile
                // splits the name, for example "deposit_image.png" into the prefix "deposit_image"
                // and the suffix ".png", and inserts a unique number so earlier saves are kept.
                // The media scanner is told about the file and its path is reported. Errors are
                // printed and no event is sent.
                var fos: OutputStream? = null
                try {
                    val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    val file = File.createTempFile(fileName.substringBeforeLast("."), "." + fileName.substringAfterLast("."), directory)
                    file.createNewFile()
                    fos = FileOutputStream(file)
                    fos.write(bytes)
                    fos.close()

                    MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), arrayOf(mimeType), null)

                    val params = Arguments.createMap().apply {
                        putString("filePath", file.path)
                    }
                    emitEvent(eoWebViewLayout, "onDownloadFinished", params)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    fos?.close()
                }
            }
        }

        /**
         * Builds a new shared helper bound to the current Activity, which must exist, and shows
         * the chooser. A non-blank chosen path is sent as a file URI to whichever callbacks this
         * layout has registered. The helper's paths are then cleared and the helper is released. A
         * null or blank path does nothing.
         */
        fun initAndShowPhotoChooser(eoWebViewLayout: EOWebViewLayout, context: ReactContext) {
            sChoosePhotoHelper = ChoosePhotoHelper.with(context.currentActivity!!)
                .asFilePath()
                .build(object : ChoosePhotoCallback<String> {
                    override fun onChoose(photoPath: String?) {
                        if (photoPath != null && !photoPath.isBlank()) {
                            try {
                                if (sViewsValueCallbacks[eoWebViewLayout] != null) {
                                    sViewsValueCallbacks[eoWebViewLayout]!!.onReceiveValue(
                                        arrayOf(Uri.fromFile(File(photoPath)))
                                    )
                                }
                                if (sViewsOldValueCallbacks[eoWebViewLayout] != null) {
                                    sViewsOldValueCallbacks[eoWebViewLayout]!!.onReceiveValue(Uri.fromFile(File(photoPath)))
                                }
                            } catch (e: Exception) {
                            }
                            if (sChoosePhotoHelper != null) {
                                sChoosePhotoHelper!!.filePath = null
                                sChoosePhotoHelper!!.cameraFilePath = null
                            }
                            sChoosePhotoHelper = null
                        }
                    }

                    // Cancel answers each registered callback with null, which lets the page open
                    // a chooser again. It then drops this layout's callbacks and the helper.
                    override fun onCancel() {
                        try {
                            if (sViewsValueCallbacks[eoWebViewLayout] != null) {
                                sViewsValueCallbacks[eoWebViewLayout]!!.onReceiveValue(null)
                            }
                            if (sViewsOldValueCallbacks[eoWebViewLayout] != null) {
                                sViewsOldValueCallbacks[eoWebViewLayout]!!.onReceiveValue(null)
                            }
                        } catch (e: Exception) {
                        }
                        sViewsValueCallbacks.remove(eoWebViewLayout)
                        sViewsOldValueCallbacks.remove(eoWebViewLayout)
                        sChoosePhotoHelper = null
                    }
                })
            sChoosePhotoHelper!!.show()
        }

        fun checkAndHandleScheme(parentLayout: EOWebViewLayout, view: WebView?, url: String?) {
            // 处理其他URL Scheme
            val schemeIntent = Intent(Intent.ACTION_VIEW)
            schemeIntent.data = Uri.parse(url)
            try {
                view?.context?.startActivity(schemeIntent)
            } catch (ex: Exception) {
                if (url != null && !url.startsWith("status://")) {
                    val params = Arguments.createMap()
                    params.putString("url", url)
                    // 不支持的 URL Scheme
                    emitEvent(parentLayout, "onUnsupportedUrl", params)
                }
            }
        }

        /**
         * Forwards camera and gallery results to the open helper; with no helper waiting, the
         * result is ignored. This is the only path by which a chosen file reaches the page.
         */
        fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
            // 响应 相机 or 相册 回调事件
            if (sChoosePhotoHelper != null) {
                sChoosePhotoHelper!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

}
