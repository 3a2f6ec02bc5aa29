/*
 * Collects identifiers, install attribution and deferred deep links from several analytics,
 * messaging and advertising SDKs, and sends app events and purchases to them. Results come back
 * through callbacks, not return values. Some callbacks run on worker threads this class starts,
 * others on whatever thread the SDK uses. Availability checks in Utils, or flags on a
 * MobileServicesApplication, choose between the Google and Huawei paths. Crashlytics is optional:
 * every use goes through a null-safe call, so failures are only recorded when its instance was
 * obtained at construction.
 */
package com.eo.analytics

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import com.facebook.appevents.AppEventsLogger
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.appsflyer.AppsFlyerLib
import com.eo.android_utils.messages.MobileServicesApplication
import com.facebook.applinks.AppLinkData
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.ads.identifier.AdvertisingIdClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient as HuaweiInstallReferrerClient
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener as HuaweiInstallReferrerStateListener
import com.huawei.hms.ads.installreferrer.api.ReferrerDetails as HuaweiReferrerDetails
import com.huawei.hms.analytics.HiAnalytics
import com.huawei.hms.common.ApiException
import com.yandex.metrica.AppMetricaDeviceIDListener
import com.yandex.metrica.YandexMetrica
import java.math.BigDecimal
import java.util.Currency
import org.json.JSONException
import org.json.JSONObject

/**
 * A single instance wraps one Context. That Context is used both directly and through
 * applicationContext, depending on the SDK call.
 */
class EoAnalyticsManager(private val context: Context) {

    /**
     * Set only by getGoogleDeferredDeeplink and kept so the change listener can unregister itself
     * from the same preferences object later.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Held in a field because SharedPreferences keeps registered change listeners only weakly, so
     * a listener held nowhere else could be collected before it fires.
     */
    private var deepLinkListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Created once per manager from the constructor Context and shared by the Facebook purchase
     * and event methods.
     */
    private val mFacebookLogger: AppEventsLogger = AppEventsLogger.newLogger(context)
    /**
     * Internal so code in the same module can record into it; it stays null when getInstance
     * throws during init.
     */
    internal var crashlytics: FirebaseCrashlytics? = null

    /**
     * Construction must not fail when Crashlytics cannot be obtained, so the exception is
     * swallowed and crashlytics stays null.
     */
    init {
        try {
            crashlytics = FirebaseCrashlytics.getInstance()
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Belongs to the companion, so every EoAnalyticsManager instance shares this one
         * container.
         */
        val dataContainer = EoAnalyticsManagerDataContainer()

        /**
         * Below API 30 this uses the deprecated installer lookup; from API 30 it uses the
         * initiating package from the install source info.
         */
        fun getInstallerPackageName(context: Context): String {
            val installerPackageName =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    @Suppress("DEPRECATION")
                    context.packageManager
                        .getInstallerPackageName(context.applicationContext.packageName)
                } else {
                    context.packageManager
                        .getInstallSourceInfo(context.applicationContext.packageName)
                        .initiatingPackageName
                }
            // Normalises the name into a token of lowercase letters, digits and underscores, e.g.
            // "Com.Example-Store" becomes "com_example_store"; a null installer gives "none".
            return installerPackageName?.lowercase()?.replace(Regex("[^a-z0-9]"), "_")
                ?: "none"
        }
    }

    /**
     * Fields are nullable and mutable. For the Huawei source, instantExperienceLaunched is always
     * false, because that path has no such value to read.
     */
    class InstallReferrerData(
        var referrerUrl: String?,
        var referrerClickTime: Long?,
        var appInstallTime: Long?,
        var instantExperienceLaunched: Boolean?
    )

    /**
     * ts comes from the "timestamp" preference and is 0 when that key was never written.
     */
    class GoogleDeferredDeeplinkData(
        var deeplink: String?,
        var ts: Long?,
    )

    /**
     * Connects to the Google Play install referrer service and hands the caller either the
     * referrer details or null, at most once.
     */
    private fun getGoogleInstallReferrerData(function: (InstallReferrerData?) -> Unit) {
        val referrerClient
                = InstallReferrerClient.newBuilder(context.applicationContext).build()
        /**
         * Setup-finished, disconnection and the outer catch can each try to deliver. This flag
         * lets only the first one reach the caller and close the client.
         */
        var callbackCalled = false
        // Delivers the result only once, then closes the connection
        fun callback(data: InstallReferrerData?) {
            if (callbackCalled) return
            function(data)
            callbackCalled = true
            // The connection is closed only after the first delivery; later attempts return early
            // and never call endConnection again.
            referrerClient.endConnection()
        }
        try {
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                // Reading details can throw once connected, e.g. a remote call
                                // failure. The catch below turns that into a recorded exception
                                // and a null result.
                                val response: ReferrerDetails = referrerClient.getInstallReferrer()
                                val referrerUrl: String = response.getInstallReferrer()
                                val referrerClickTime: Long = response.getReferrerClickTimestampSeconds()
                                val appInstallTime: Long = response.getInstallBeginTimestampSeconds()
                                val instantExperienceLaunched: Boolean = response.getGooglePlayInstantParam()
                                callback(
                                    InstallReferrerData(
                                        referrerUrl = referrerUrl,
                                        referrerClickTime = referrerClickTime,
                                        appInstallTime = appInstallTime,
                                        instantExperienceLaunched = instantExperienceLaunched
                                    )
                                )

                            } catch (e: Exception) {
                                crashlytics?.recordException(e)
                                callback(null)
                            }
                        }
                        // Each known failure code is recorded as a Throwable named after the code,
                        // and the caller gets null.
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE"))
                            callback(null)
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                            crashlytics?.recordException(Throwable("InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED"))
                            callback(null)
                        }
                        else -> {
                        }
                    }
                }

                // If the service drops after a result was already delivered, the callbackCalled
                // guard turns this into a no-op for the caller.
                override fun onInstallReferrerServiceDisconnected() {
                    crashlytics?.recordException(Throwable("onInstallReferrerServiceDisconnected"))
                    callback(null)
                }
            })
        } catch (e: Exception) {
            // startConnection itself throwing also ends in a single null delivery.
            crashlytics?.recordException(e)
            callback(null)
        }
    }

    /**
     * Fetches the advertising ID on whatever thread runs it, because the lookup blocks. If Huawei
     * services are available, the Huawei client is used; otherwise the Google Play services client
     * is used.
     */
    class RNAdvertisingIdRunnable(
        private val context: Context,
        var cb: (String?) -> Unit
    ) : Runnable {
        override fun run() {
            try {
                val id =
                    if (Utils.isHuaweiServicesAvailable(context)) {
                        AdvertisingIdClient.getAdvertisingIdInfo(context).id
                    } else {
                        com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).id
                    }
                cb(id)
            } catch (e: Exception) {
                // Any failure, e.g. services missing or the user's ad settings preventing lookup,
                // is reported as null, not rethrown.
                cb(null)
            }
        }
    }

    /**
     * Converts event parameters for SDKs that take a Bundle. Empty keys are skipped, and only
     * String, Int, Double, Float and Boolean values are copied. For example {"a": 1, "b": 2L, "":
     * "x"} gives a Bundle holding only a=1, since Long and blank-key entries are dropped silently.
     */
    private fun hashMapToBundle(map: HashMap<String, Any>?): Bundle {
        val bundle = Bundle()
        if (map != null) {
            for ((key, value) in map) {
                if (key.isEmpty()) {
                    continue
                }
                if (value is String) {
                    bundle.putString(key, value)
                } else if (value is Int) {
                    bundle.putInt(key, value)
                } else if (value is Double) {
                    bundle.putDouble(key, value)
                } else if (value is Float) {
                    bundle.putFloat(key, value)
                } else if (value is Boolean) {
                    bundle.putBoolean(key, value)
                }
            }
        }
        return bundle
    }

    /**
     * Starts a new thread per call, so cb runs off the calling thread and callers must switch
     * threads themselves before touching UI.
     */
    fun getAdvertisingId(cb: (String?) -> Unit) {
        Thread(RNAdvertisingIdRunnable(context, cb)).start()
    }

    fun getAppInstanceId(cb: (String?) -> Unit) {
        // Without Play services, cb gets null right away on the calling thread and Firebase is
        // never touched.
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null);
            return
        }
        try {
            FirebaseAnalytics.getInstance(context).appInstanceId
                .addOnSuccessListener { cb(it) }
                .addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    /**
     * The AppMetrica error reason is discarded; the caller only sees null.
     */
    fun getAppmetricaDeviceId(cb: (String?) -> Unit) {
        YandexMetrica.requestAppMetricaDeviceID(object : AppMetricaDeviceIDListener {
            override fun onLoaded(deviceId: String?) {
                cb(deviceId)
            }

            override fun onError(reason: AppMetricaDeviceIDListener.Reason) {
                cb(null)
            }
        })
    }

    fun getAppmetricaId(cb: (String?) -> Unit) {
        // Answers synchronously with a static value kept by AnalyticsProvider, which may still be
        // null if it was never set.
        cb(AnalyticsProvider.sAppmetricaAppId);
    }

    fun getAppsflyerId(cb: (String?) -> Unit) {
        try {
            // Synchronous lookup; an exception from the SDK is recorded and reported as null.
            cb(AppsFlyerLib.getInstance().getAppsFlyerUID(context))
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            cb(null)
        }
    }

    /**
     * The callback always receives a JSONObject. It is empty when there is no deferred link, so
     * callers test for keys, not null.
     */
    fun getFBDeferredAppLinkData(cb: (JSONObject) -> Unit) {
        AppLinkData.fetchDeferredAppLinkData(context.applicationContext) { appLinkData: AppLinkData? ->
            val obj = JSONObject()
            if (appLinkData?.targetUri != null) {
                obj.put("targetUri", appLinkData?.targetUri.toString())
            }
            if (appLinkData?.promotionCode != null) {
                obj.put("promotionCode", appLinkData?.promotionCode)
            }
            if (appLinkData?.ref != null) {
                obj.put("ref", appLinkData?.ref)
            }
            val arguments = appLinkData?.argumentBundle
            if (arguments != null) {
                val keys = arguments.keySet()
                val argumentBundle = JSONObject()
                for (key in keys) {
                    try {
                        // JSONObject.wrap returns null for values it cannot convert, and putting a
                        // null value removes the key, so such arguments are left out instead of
                        // failing.
                        argumentBundle.put(key, JSONObject.wrap(arguments.get(key)))
                    } catch (e: JSONException) {
                    }
                }
                obj.put("argumentBundle", argumentBundle)
            }
            cb(obj)
        }
    }

    /**
     * A token is also handed to AppsFlyer as its uninstall-tracking token before the caller sees
     * it. A failed fetch skips that step and reports null.
     */
    fun getFCMToken(cb: (String?) -> Unit) {
        try {
            if (!Utils.isPlayServicesAvailable(context)) {
                cb(null)
                return
            }
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener {
                    AppsFlyerLib.getInstance()
                        .updateServerUninstallToken(context.applicationContext, it)
                    cb(it)
                }
                .addOnFailureListener {
                    cb(null)
                }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            cb(null)
        }
    }

    /**
     * Same shape as getAppInstanceId: the Play services check comes first, and then success or
     * failure maps to the ID or null.
     */
    fun getFirebaseInstallationId(cb: (String?) -> Unit) {
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null);
            return
        }
        try {
            FirebaseInstallations.getInstance().id
                .addOnSuccessListener { cb(it) }
                .addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    /**
     * The Firebase session ID is a Long, and null covers missing services, task failure and thrown
     * exceptions alike.
     */
    fun getFirebaseSessionId(cb: (Long?) -> Unit) {
        if (!Utils.isPlayServicesAvailable(context)) {
            cb(null);
            return
        }
        try {
            FirebaseAnalytics.getInstance(context).sessionId
                .addOnSuccessListener { cb(it) }
                .addOnFailureListener { cb(null) }
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            e.printStackTrace()
            cb(null)
        }
    }

    /**
     * Returns a stored Google deferred deep link at once if one exists. Otherwise it waits for the
     * first change in the same preferences file.
     */
    fun getGoogleDeferredDeeplink(cb: (GoogleDeferredDeeplinkData?) -> Unit) {
        preferences = context.getSharedPreferences(
            "google.analytics.deferred.deeplink.prefs",
            Context.MODE_PRIVATE
        )
        var initialDeepLink: String? = preferences?.getString("deeplink", null)
        // getLong falls back to 0 when no timestamp was stored, so a link without a timestamp
        // arrives with ts = 0.
        var initialTs: Long? = preferences?.getLong("timestamp", 0)
        if (initialDeepLink != null) {
            cb(GoogleDeferredDeeplinkData(initialDeepLink, initialTs))
        } else {
            // Wait for the deep link to be written, then stop listening
            deepLinkListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
                if ("deeplink" == key) {
                    initialDeepLink = prefs.getString(key, null)
                    initialTs = prefs.getLong("timestamp", 0)
                    cb(GoogleDeferredDeeplinkData(initialDeepLink, initialTs))
                } else {
                    cb(null)
                }
                preferences?.unregisterOnSharedPreferenceChangeListener(deepLinkListener)
            }.also {
                preferences?.registerOnSharedPreferenceChangeListener(it)
            }
        }
    }

    /**
     * Without Huawei services, cb gets null right away. Otherwise the token is fetched on a new
     * thread, because getToken blocks.
     */
    fun getHMSToken(cb: (String?) -> Unit) {
        if (!Utils.isHuaweiServicesAvailable(context)) {
            cb(null)
            return
        }
        Thread {
            try {
                // The Huawei app ID is read from the AGConnect config under "client/app_id" and
                // the token is requested with the "HCM" scope. Only ApiException is caught here.
                cb(
                    HmsInstanceId.getInstance(context.applicationContext)
                        .getToken(
                        AGConnectServicesConfig
                            .fromContext(context.applicationContext).getString("client/app_id"), "HCM"
                    )
                )
            } catch (e: ApiException) {
                crashlytics?.recordException(e)
                e.printStackTrace()
                cb(null)
            }
        }.start()
    }

    /**
     * Mirrors the Google referrer flow against the Huawei referrer service. It uses the same
     * deliver-once guard and closes the connection after the first result.
     */
    private fun getHuaweiInstallReferrerData(function: (InstallReferrerData?) -> Unit) {
        val referrerClient
                = HuaweiInstallReferrerClient.newBuilder(context.applicationContext).build()
        var callbackCalled = false
        // Delivers the result only once, then closes the connection
        fun callback(data: InstallReferrerData?) {
            if (callbackCalled) return
            function(data)
            callbackCalled = true
            referrerClient.endConnection()
        }
        try {
            referrerClient.startConnection(object : HuaweiInstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        HuaweiInstallReferrerClient.InstallReferrerResponse.OK -> {
                            try {
                                val response: HuaweiReferrerDetails = referrerClient.getInstallReferrer()
                                val referrerUrl: String = response.getInstallReferrer()
                                val referrerClickTime: Long = response.getReferrerClickTimestampSeconds()
                                val appInstallTime: Long = response.getInstallBeginTimestampSeconds()
                                callback(
                                    InstallReferrerData(
                                        referrerUrl = referrerUrl,
                                        referrerClickTime = referrerClickTime,
                                        appInstallTime = appInstallTime,
                                        instantExperienceLaunched = false
                                    )
                                )
                            } catch (e: Exception) {
                                crashlytics?.recordException(e)
                                callback(null)
                            }
                        }
                        // There is no PERMISSION_ERROR branch here, so that code, like any
                        // unlisted one, falls to the empty else and delivers nothing.
                        HuaweiInstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED"))
                            callback(null)
                        }
                        HuaweiInstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR"))
                            callback(null)
                        }
                        HuaweiInstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE"))
                            callback(null)
                        }
                        HuaweiInstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                            crashlytics?.recordException(Throwable("Huawei InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED"))
                            callback(null)
                        }
                        else -> {
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    crashlytics?.recordException(Throwable("Huawei onInstallReferrerServiceDisconnected"))
                    callback(null)
                }
            })
        } catch (e: Exception) {
            crashlytics?.recordException(e)
            callback(null)
        }
    }

    /**
     * Huawei availability is checked first, so a device that has both Huawei and Google services
     * reads the Huawei referrer.
     */
    fun getInstallReferrerData(cb: (InstallReferrerData?) -> Unit) {
        if (Utils.isHuaweiServicesAvailable(context)) {
            getHuaweiInstallReferrerData(cb)
        } else {
            getGoogleInstallReferrerData(cb)
        }
    }

    /**
     * The amount arrives as text and is parsed exactly as a BigDecimal, e.g. ("9.99", "USD"). A
     * malformed amount or an unknown ISO currency code throws, and the error is recorded, not
     * propagated.
     */
    fun logFacebookPurchase(amount: String, currencyName: String) {
        try {
            mFacebookLogger.logPurchase(BigDecimal(amount), Currency.getInstance(currencyName))
        } catch (e: Throwable) {
            crashlytics?.recordException(e)
        }
    }

    /**
     * Logs a Firebase "purchase" event with the currency code and numeric value; unlike the
     * Facebook variant, exceptions are not caught here.
     */
    fun logFirebasePurchase(d: Double, currencyName: String) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        val params = Bundle()
        params.putString("currency", currencyName)
        params.putDouble("value", d)
        firebaseAnalytics.logEvent("purchase", params)
    }

    fun sendErrorToAppmetrica(group: String, text: String) {
        YandexMetrica.reportError(group, text)
    }

    /**
     * Sends to exactly one of Firebase or Huawei Analytics, and always to AppMetrica, Facebook and
     * AppsFlyer. A MobileServicesApplication with neither Google nor Huawei services skips both of
     * the first pair. Any other Application type always goes to Firebase.
     */
    fun sendEvent(name: String, map: HashMap<String, Any>?) {
        val application = context.applicationContext
        if (application is MobileServicesApplication) {
            if (application.isGooglePlayServicesAvailable) {
                sendEventToFirebase(name, map)
            } else if (application.isHuaweiServicesAvailable) {
                sendEventToHuawei(name, map)
            }
        } else {
            sendEventToFirebase(name, map)
        }
        sendEventToAppmetrica(name, map)
        sendEventToFacebook(name, map)
        sendEventToAppsflyer(name, map)
    }

    fun sendEventToAppmetrica(name: String, map: HashMap<String, Any>?) {
        // The raw map is passed through unchanged, so value types that hashMapToBundle would drop
        // still reach AppMetrica.
        YandexMetrica.reportEvent(name, map);
    }

    fun sendEventToAppsflyer(name: String, map: HashMap<String, Any>?) {
        // AppsFlyer also gets the unconverted map, with no filtering of keys or value types.
        AppsFlyerLib.getInstance().logEvent(context, name, map)
    }

    fun sendEventToFacebook(name: String, map: HashMap<String, Any>?) {
        try {
            // Throwable is caught so a failure in the Facebook SDK cannot stop sendEvent from
            // reaching AppsFlyer afterwards.
            mFacebookLogger.logEvent(name, hashMapToBundle(map))
        } catch (e: Throwable) {
            crashlytics?.recordException(e)
        }
    }

    fun sendEventToFirebase(name: String, map: HashMap<String, Any>?) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Firebase receives only the Bundle-compatible subset of the parameters; no exception
        // handling surrounds this call.
        firebaseAnalytics.logEvent(name, hashMapToBundle(map))
    }

    fun sendEventToHuawei(name: String, map: HashMap<String, Any>?) {
        // Huawei Analytics receives the same filtered Bundle as Firebase and Facebook.
        HiAnalytics.getInstance(context).onEvent(name, hashMapToBundle(map))
    }

    fun setAppsflyerOutOfStore(store: String) {
        // Forwards the store name to AppsFlyer as the out-of-store value.
        AppsFlyerLib.getInstance().setOutOfStore(store)
    }

    fun setUserId(s: String?) {
        // The parameter is nullable and is passed straight to Firebase Analytics as the user ID.
        FirebaseAnalytics.getInstance(context).setUserId(s)
    }

}
