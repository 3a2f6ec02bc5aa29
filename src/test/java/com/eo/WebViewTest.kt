/*
 * Builds one RNEOWebView with view tag 7 through the manager the app's packages register, adds it
 * to the activity, and drives it as the WebView framework would. Robolectric's ShadowWebView hands
 * back the WebViewClient, WebChromeClient and DownloadListener the view installed, and the test
 * calls them directly. Results are checked two ways: as JsBridge events, each required to carry
 * tag 7, and through Robolectric's records of loaded URLs, started activities, cookies, dialogs
 * and DownloadManager requests. Props reach the view through updateProperties, as a React prop
 * diff would. startView must run first in every test, since layout is lateinit.
 */
package com.eo

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.android.internal.view.menu.ContextMenuBuilder
import com.eo.react_native_eo_webview.EOWebViewLayout
import com.eo.react_native_eo_webview.RNEOWebViewManager
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.garvomex.AppTest
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

class WebViewTest : AppTest() {
    private lateinit var layout: EOWebViewLayout
    /**
     * Fails with a NullPointerException if the layout holds no WebView.
     */
    private val webView get() = layout.webView!!
    /**
     * A PNG data URL, used both as a download and as the image under a context-menu hit test.
     */
    private val png = "data:image/png;base64,iVBORw0KGgo="

    private fun startView() {
        start()
        val manager = bridge.viewManagers["RNEOWebView"] as RNEOWebViewManager
        // Tag 7 is what sent() checks on every event. No initial props, state or responder handler
        // are passed; props arrive later through props().
        layout = manager.createView(7, bridge.themedContext(activity), null, null, null)
        activity.addContentView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun props(vararg keysAndValues: Any) {
        bridge.viewManagers["RNEOWebView"]!!.updateProperties(layout, ReactStylesDiffMap(JavaOnlyMap.of(*keysAndValues)))
    }

    /**
     * Fails the test if any event of that name lacks tag 7, then returns the events' data maps.
     */
    private fun sent(name: String) = events(name).onEach { assertEquals(7, it.viewTag) }.map { it.data as ReadableMap }

    /**
     * A proxy request whose getUrl gives the parsed URL and whose every other method gives false.
     * Boolean getters work, but calling any other non-boolean method on it would fail with a
     * ClassCastException.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else false
    } as WebResourceRequest

    @Test
    fun propsLoadTheUrlSetValidCookiesAndTheMenuSwitch() {
        startView()
        // Three cookies are given: one valid, one with an empty value and one with no domain. The
        // assertion below shows only session=abc is set.
        props("url", "https://example.com/", "disableContextMenu", true, "cookies", JavaOnlyArray.of(
            JavaOnlyMap.of("domain", "example.com", "key", "session", "value", "abc"),
            JavaOnlyMap.of("domain", "example.com", "key", "empty", "value", ""),
            JavaOnlyMap.of("key", "nodomain", "value", "x")))
        assertEquals("https://example.com/", shadowOf(webView).lastLoadedUrl)
        assertEquals("session=abc", CookieManager.getInstance().getCookie("example.com"))
        assertTrue(layout.disableContextMenu)
    }

    @Test
    fun pageEventsReachJavaScriptWithTheViewId() {
        startView()
        val client = shadowOf(webView).webViewClient
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        // Network errors and HTTP errors both arrive as onError, in call order.
        client.onReceivedError(webView, request("https://example.com/a"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "no host"
        })
        client.onReceivedHttpError(webView, request("https://example.com/b"), WebResourceResponse("text/html", "utf-8", 404, "Not Found", emptyMap(), null))
        assertEquals(40, sent("onProgress").single().getInt("progress"))
        assertEquals(listOf(-2, 404), sent("onError").map { it.getInt("errorCode") })
    }

    @Test
    fun httpLoadsInPlaceOtherSchemesOpenAnAppOrAreReported() {
        startView()
        shadowOf(app).checkActivities(true)
        val client = shadowOf(webView).webViewClient
        // An https URL returns true and loads in the same view.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/next"))
        assertEquals("https://example.com/next", shadowOf(webView).lastLoadedUrl)
        client.shouldOverrideUrlLoading(webView, "unknownapp://open")
        client.shouldOverrideUrlLoading(webView, "status://done")
        assertEquals(listOf("https://example.com/next", "unknownapp://open", "status://done"), sent("onUrlChanged").map { it.getString("url") })
        assertEquals(listOf("unknownapp://open"), sent("onUnsupportedUrl").map { it.getString("url") })
        // With checking off, every intent resolves, so tel:123 starts an activity carrying that
        // URI as data.
        shadowOf(app).checkActivities(false)
        client.shouldOverrideUrlLoading(webView, "tel:123")
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun popupWindowsOpenInAChildViewAndClose() {
        startView()
        // The message's target is a Handler on the main looper, so whatever the view sends through
        // it runs when that looper is idled.
        val message = Message.obtain(Handler(activity.mainLooper)).apply { obj = webView.WebViewTransport() }
        // isDialog false and isUserGesture true; returning true accepts the popup.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        // The popup is added as the first child of the main WebView itself.
        val child = webView.getChildAt(0) as WebView
        shadowOf(child).webViewClient.onReceivedHttpError(child, request("https://example.com/popup"), WebResourceResponse("text/html", "utf-8", 500, "Error", emptyMap(), null))
        // The popup's errors are reported under the parent's tag 7, as sent() requires.
        assertEquals(500, sent("onError").single().getInt("errorCode"))
        shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, "unknownapp://popup")
        // After the popup navigates to a non-http URL and the main looper runs, the popup is
        // removed.
        shadowOf(activity.mainLooper).idle()
        assertEquals(0, webView.childCount)
    }

    @Test
    fun downloadsWaitForTheStoragePermission() {
        startView()
        val listener = shadowOf(webView).downloadListener
        // Without WRITE_EXTERNAL_STORAGE no onDownloadFinished is sent. After the grant only the
        // second call produces one, as single() requires, so the first attempt is not replayed.
        listener.onDownloadStart(png, "", "", "image/png", 8)
        assertTrue(events("onDownloadFinished").isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        listener.onDownloadStart(png, "", "", "image/png", 8)
        assertEquals("content", Uri.parse(sent("onDownloadFinished").single().getString("filePath")).scheme)

        listener.onDownloadStart("https://example.com/files/report.pdf", "", "", "application/pdf", 10)
        listener.onDownloadStart("https://example.com/files/photo.jpg", "", "", "image/jpeg", 10)
        // Only the two https URLs give onDownloadStarted; the blob URL does not.
        listener.onDownloadStart("blob:https://example.com/0b5e", "", "", "application/pdf", 10)
        assertEquals(2, sent("onDownloadStarted").size)
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Collects every id DownloadManager holds; generateSequence stops when moveToNext is
        // false, and use closes the cursor.
        val ids = downloads.query(DownloadManager.Query()).use { generateSequence { if (it.moveToNext()) it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList() }
        for (id in ids) {
            // The last download is marked failed and the rest successful; each completion is
            // broadcast, then the main looper is idled so the receiver runs.
            shadowOf(shadowOf(downloads).getRequest(id)).setStatus(if (id == ids.last()) DownloadManager.STATUS_FAILED else DownloadManager.STATUS_SUCCESSFUL)
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(activity.mainLooper).idle()
        }
        // The finished events are the data URL save, the successful download with a path, and the
        // failed one with a null filePath.
        assertEquals(listOf(true, true, false), sent("onDownloadFinished").map { it.getString("filePath") != null })
        // No completion receiver stays registered once every download has finished.
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })

        listener.onDownloadStart("data:text/plain;base64,eA==", "", "", "text/plain", 1)
        // A text/plain data URL adds no onDownloadFinished; the count stays at the three above.
        assertEquals(3, sent("onDownloadFinished").size)
    }

    @Test
    fun imageContextMenuSavesTheImage() {
        startView()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, png))
        // A real menu implementation, so createContextMenu fills a menu that the test can inspect
        // and act on.
        val menu = ContextMenuBuilder(activity)
        webView.createContextMenu(menu)
        assertEquals(app.getString(com.garvomex.R.string.save), menu.getItem(0).title)
        // Performing the item saves the image, which is allowed because permission was granted
        // above.
        menu.performItemAction(menu.getItem(0), 0)
        assertEquals(1, sent("onDownloadFinished").size)

        // Set on the layout directly rather than through props; the menu then stays empty.
        layout.disableContextMenu = true
        val disabled = ContextMenuBuilder(activity)
        webView.createContextMenu(disabled)
        assertEquals(0, disabled.size())
    }

    @Test
    fun fileChooserGivesThePickedPhotoOrNull() {
        startView()
        // Starts as an empty array, not null, so the later assertNull proves the callback ran with
        // null.
        var chosen: Array<Uri?>? = arrayOf()
        val callback = ValueCallback<Array<Uri?>?> { chosen = it }
        val chrome = shadowOf(webView).webChromeClient
        chrome.onShowFileChooser(webView, callback, null)
        // Cancelling the chooser dialog hands null to the callback.
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        shadowOf(activity.mainLooper).idle()
        assertNull(chosen)

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        chrome.onShowFileChooser(webView, callback, null)
        // Item 1 opens the GET_CONTENT picker; item 0 is the camera, as the next test shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        val picked = Uri.parse("content://media/external/images/1")
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        // The picker's result arrives through the React context with request code 7002. The
        // callback's Uri then points to a local file holding the picked bytes.
        bridge.context.onActivityResult(activity, 7002, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(chosen!!.single()!!.path!!).readBytes())
    }

    @Test
    fun cameraAsksItsPermissionThenGivesThePhoto() {
        // Robolectric records the notification request from start-up as an activity started for
        // result; receiveResult returns it denied, with the extras a permission screen gives back.
        startView()
        // The system shows one permission request at a time: the one for notifications is answered first.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        var chosen: Array<Uri?>? = null
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { chosen = it }, null)
        // Without the camera permission, choosing item 0 requests CAMERA first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Request code 7003 goes straight to the activity; 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(7003, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        // Skips started activities until the image capture; first throws NoSuchElementException if
        // there is none.
        val capture = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_IMAGE_CAPTURE }
        assertEquals("com.garvomex.fileprovider", capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // No data intent, as the capture writes to EXTRA_OUTPUT; the callback still gets an
        // existing file.
        bridge.context.onActivityResult(activity, capture.requestCode, Activity.RESULT_OK, null)
        assertTrue(File(chosen!!.single()!!.path!!).exists())
    }
}
