/*
 * Starts AppMetrica, the Facebook SDK and AppsFlyer when the process starts, each one only if the
 * application implements the matching key interface. AppsFlyer conversion data and found deep
 * links are written as JSON text into the shared EoAnalyticsManager.dataContainer, and then the
 * container's callbacks run so the React module can emit the data or read it later. The AppMetrica
 * app id is kept in a static field for later reads. The provider serves no data: every query and
 * write method answers null or 0.
 */
package com.eo.analytics

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLinkResult
import com.facebook.FacebookSdk
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import org.json.JSONObject

/**
 * Starts the analytics SDKs with the keys the application hands out. A provider is created
 * before Application.onCreate, so the SDKs are ready before any module asks them.
 */
class AnalyticsProvider : ContentProvider() {

    companion object {
        /**
         * Null until onCreate finds an AppmetricaApplication, and it stays null for any other
         * application.
         */
        var sAppmetricaAppId: String? = null
    }

    override fun onCreate(): Boolean {
        // Without an application context, onCreate returns false and starts no SDK.
        val application = context?.applicationContext ?: return false
        if (application is AppmetricaApplication) {
            sAppmetricaAppId = application.appmetricaAppId
            YandexMetrica.activate(application, YandexMetricaConfig.newConfigBuilder(application.appmetricaKey).build())
        }
        if (application is FacebookApplication) {
            FacebookSdk.setApplicationId(application.facebookAppId)
            @Suppress("DEPRECATION")
            FacebookSdk.sdkInitialize(application)
        }
        if (application is AppsflyerApplication) {
            val appsFlyer = AppsFlyerLib.getInstance()
            appsFlyer.init(application.appsflyerId, object : AppsFlyerConversionListener {
                override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                    // A null map becomes "{}". The text is stored before the callback runs, so it
                    // is still there to read even when no callback is set yet.
                    EoAnalyticsManager.dataContainer.appsflyerConversionData = JSONObject(data ?: emptyMap<String, Any>()).toString()
                    EoAnalyticsManager.dataContainer.onConversionDataSuccessCallback?.invoke()
                }

                override fun onConversionDataFail(error: String?) {}

                override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}

                override fun onAttributionFailure(error: String?) {}
            }, application)
            // Both listeners are attached before start(). Only a FOUND result changes the stored
            // link; other statuses leave it as it was.
            appsFlyer.subscribeForDeepLink { result ->
                if (result.status == DeepLinkResult.Status.FOUND) {
                    EoAnalyticsManager.dataContainer.appsflyerDeeplink = result.deepLink.clickEvent.toString()
                    EoAnalyticsManager.dataContainer.onDeeplinking?.invoke()
                }
            }
            appsFlyer.start(application)
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
