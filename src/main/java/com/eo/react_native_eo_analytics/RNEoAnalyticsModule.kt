/*
 * Bridges a set of analytics calls from React Native JavaScript to EoAnalyticsManager. Most
 * getters pass a callback to the manager and resolve the Promise with whatever it returns, in some
 * cases turned into a WritableMap first. Conversion data and deeplink strings live in the shared
 * companion dataContainer: the getters read them, the reset methods clear them, and callbacks
 * registered in init push them to JavaScript as device events. Those events only reach JavaScript
 * after initialize has set sContext; before that, emit returns without sending anything.
 */
package com.eo.react_native_eo_analytics

import com.eo.analytics.EoAnalyticsManager
import com.eo.analytics.EoAnalyticsManager.Companion.dataContainer
import com.eo.analytics.Utils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class RNEoAnalyticsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return "RNEoAnalytics"
  }
  /**
   * Stays null until initialize runs, and emit checks it before every send.
   */
  var sContext: ReactApplicationContext? = null
  private val mAnalyticsManager = EoAnalyticsManager(reactContext)

  companion object{
    const val ON_APPSFLYER_CONVERSION_DATA = "onAppsflyerConversionData"
    const val ON_APPSFLYER_DEEPLINK = "onAppsflyerDeeplink"

    // Group label passed with every reportErrorAppmetrica call.
    const val ERROR_GROUP_APPMETRICA = "Typescript"
  }

  fun emit(name: String, map: WritableMap?) {
    // Returns quietly when sContext or the emitter is null, so events fired before initialize are
    // dropped rather than queued; JavaScript can still read the stored value later through the
    // matching getter.
    val emitter: DeviceEventManagerModule.RCTDeviceEventEmitter = sContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java) ?: return
    emitter.emit(name, map)
  }

  init {
    // Both callbacks are assigned on the companion dataContainer, which is shared. Each one sends
    // the container's current string under the key data.
    dataContainer.onConversionDataSuccessCallback = {
      val map = Arguments.createMap()
      map.putString("data", dataContainer.appsflyerConversionData)
      emit(ON_APPSFLYER_CONVERSION_DATA, map)
    }
    dataContainer.onDeeplinking = {
      val map = Arguments.createMap()
      map.putString("data", dataContainer.appsflyerDeeplink)
      emit(ON_APPSFLYER_DEEPLINK, map)
    }
  }

  @ReactMethod
  fun getAdvertisingId(cb: Promise) {
    mAnalyticsManager.getAdvertisingId { id ->
      cb.resolve(id)
    }
  }

  @ReactMethod
  fun getAppmetricaAppId(cb: Promise) {
    mAnalyticsManager.getAppmetricaId { id ->
      cb.resolve(id)
    }
  }

  @ReactMethod
  fun getAppmetricaDeviceId(cb: Promise) {
    mAnalyticsManager.getAppmetricaDeviceId { id ->
      cb.resolve(id)
    }
  }

  @ReactMethod
  fun getAppsflyerConversionData(cb: Promise) {
    val data = dataContainer.appsflyerConversionData
    cb.resolve(data)
  }

  @ReactMethod
  fun getAppsflyerDeeplink(cb: Promise) {
    val data = dataContainer.appsflyerDeeplink
    cb.resolve(data)
  }

  @ReactMethod
  fun getAppsflyerId(cb: Promise) {
    mAnalyticsManager.getAppsflyerId { id ->
      cb.resolve(id)
    }
  }

  @ReactMethod
  fun getFBDeferredAppLinkData(cb: Promise) {
    mAnalyticsManager.getFBDeferredAppLinkData { url ->
      val map = Arguments.createMap()
      // An empty result resolves to an empty map with no data key, not to null.
      if (url.length() != 0) {
        map.putString("data", url.toString())
      }
      cb.resolve(map)
    }
  }

  @ReactMethod
  fun getFCMToken(cb: Promise) {
    mAnalyticsManager.getFCMToken { token ->
      cb.resolve(token)
    }
  }

  @ReactMethod
  fun getFirebaseAnalyticsAppInstanceId(cb: Promise) {
    mAnalyticsManager.getAppInstanceId { instanceId ->
      cb.resolve(instanceId)
    }
  }

  @ReactMethod
  fun getFirebaseInstallationId(cb: Promise) {
    mAnalyticsManager.getFirebaseInstallationId { instanceId ->
      cb.resolve(instanceId)
    }
  }

  @ReactMethod
  fun getFirebaseSessionId(cb: Promise) {
    // JavaScript numbers are doubles, so the id is converted. A null id resolves as null.
    mAnalyticsManager.getFirebaseSessionId { id ->
      cb.resolve(id?.toDouble())
    }
  }

  @ReactMethod
  fun getGoogleDeferredDeeplink(cb: Promise) {
    mAnalyticsManager.getGoogleDeferredDeeplink { result ->
      if (result == null) {
        cb.resolve(null)
      } else {
        val params = Arguments.createMap()
        params.putString("deeplink", result.deeplink)
        // A missing ts becomes 0.0, so JavaScript sees the same value for a missing timestamp and
        // for zero.
        params.putDouble("ts", result.ts?.toDouble() ?: 0.0)

        cb.resolve(params)
      }
    }
  }

  @ReactMethod
  fun getGoogleInstallReferrerData(cb: Promise) {
    mAnalyticsManager.getInstallReferrerData { result ->
      if (result == null) {
        cb.resolve(null)
      } else {
        val params = Arguments.createMap()
        // Missing times become 0.0 and a missing flag becomes false. referrerUrl is passed through
        // as it is, which may be null.
        params.putDouble("appInstallTime", result.appInstallTime?.toDouble() ?: 0.0)
        params.putDouble("referrerClickTime", result.referrerClickTime?.toDouble() ?: 0.0)
        params.putBoolean("instantExperienceLaunched", result.instantExperienceLaunched ?: false)
        params.putString("referrerUrl", result.referrerUrl);
        cb.resolve(params)
      }
    }
  }

  @ReactMethod
  fun getHMSToken(cb: Promise) {
    mAnalyticsManager.getHMSToken { token ->
      cb.resolve(token)
    }
  }

  /**
   * Runs synchronously on the JavaScript thread and returns the value directly instead of through
   * a Promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getInstallerPackageName(): String {
    return EoAnalyticsManager.getInstallerPackageName(reactContext)
  }

  override fun initialize() {
    // Sets the context that emit depends on before the base class initialization runs.
    sContext = reactContext
    super.initialize()
  }

  @ReactMethod
  fun logFacebookPurchase(amount: String, currencyName: String) {
    mAnalyticsManager.logFacebookPurchase(amount, currencyName)
  }

  @ReactMethod
  fun logFirebasePurchase(f: Float, currencyName: String) {
    // The Float is widened to Double and keeps the float's rounding: 9.99f arrives as about
    // 9.989999771118164.
    mAnalyticsManager.logFirebasePurchase(f.toDouble(), currencyName)
  }

  @ReactMethod
  fun reportErrorAppmetrica(text: String) {
    mAnalyticsManager.sendErrorToAppmetrica(ERROR_GROUP_APPMETRICA, text)
  }

  @ReactMethod
  fun resetAppsflyerConversionData() {
    // Later getAppsflyerConversionData calls resolve null until the field is set again.
    dataContainer.appsflyerConversionData = null
  }

  @ReactMethod
  fun resetAppsflyerDeeplink() {
    dataContainer.appsflyerDeeplink = null
  }

  @ReactMethod
  fun sendEvent(name: String, map: ReadableMap?) {
    // A null map is passed on as null. Otherwise the map's entries are copied into a HashMap.
    mAnalyticsManager.sendEvent(name, map?.toHashMap())
  }

  @ReactMethod
  fun sendEventToAppmetrica(name: String, map: ReadableMap?) {
    mAnalyticsManager.sendEventToAppmetrica(name, map?.toHashMap())
  }

  @ReactMethod
  fun setAppsflyerOutOfStore(name: String) {
    // no-op
  }

  @ReactMethod
  fun sendEventToAppsflyer(name: String, map: ReadableMap?) {
    mAnalyticsManager.sendEventToAppsflyer(name, map?.toHashMap())
  }

  @ReactMethod
  fun sendEventToFacebook(name: String, map: ReadableMap?) {
    mAnalyticsManager.sendEventToFacebook(name, map?.toHashMap())

  }

  @ReactMethod
  fun sendEventToFirebase(name: String, map: ReadableMap?) {
    // Play services are tried first, and the Huawei path is tried only when they are absent. With
    // neither available, the event is not sent. In both paths, dots in the name become double
    // underscores, so "cart.add" is sent as "cart__add".
    val isPlayServicesAvailable = Utils.isPlayServicesAvailable(reactApplicationContext)
    if (isPlayServicesAvailable) {
      mAnalyticsManager.sendEventToFirebase(name.replace(".", "__"), map?.toHashMap())
    } else {
      val isHuaweiServicesAvailable = Utils.isHuaweiServicesAvailable(reactApplicationContext)
      if (isHuaweiServicesAvailable) {
        mAnalyticsManager.sendEventToHuawei(name.replace(".", "__"), map?.toHashMap())
      }
    }
  }

  @ReactMethod
  fun setUserEmail(s: String?) {
    // no-op
  }

  @ReactMethod
  fun setUserId(s: String?) {
    // A null id is passed to the manager unchanged.
    mAnalyticsManager.setUserId(s)
  }
}
