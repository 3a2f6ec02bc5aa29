/*
 * Sets up the process-wide services the app depends on and supplies the React Native host that
 * MainActivity uses. The host loads its JavaScript through CodePush, has developer support turned
 * off, and builds its package list with a Fresco image pipeline that uses a custom bitmap memory
 * cache. The class also answers several analytics and login interfaces by reading keys from string
 * resources, and chooses between Google and Huawei mobile services, preferring Google. onCreate
 * then runs a fixed order: React feature flags, SoLoader, Firebase, Bugsnag and AppsFlyer.
 */
package com.garvomex

import android.os.Handler
import android.os.Looper
import androidx.multidex.MultiDexApplication
import com.appsflyer.AppsFlyerLib
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.eo.analytics.AppmetricaApplication
import com.eo.analytics.AppsflyerApplication
import com.eo.analytics.EoAnalyticsManager
import com.eo.analytics.FacebookApplication
import com.eo.android_utils.messages.MessagesApplication
import com.eo.android_utils.messages.MessagesManager
import com.eo.android_utils.messages.MobileServicesApplication
import com.eo.react_native_eo_social_login.ClientIdApplication
import com.garvomex.newarchitecture.MainApplicationReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.config.ReactFeatureFlags
import com.facebook.react.shell.MainPackageConfig
import com.facebook.soloader.SoLoader
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.huawei.hms.api.HuaweiApiAvailability
import com.microsoft.codepush.react.CodePush
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.getkeepsafe.relinker.ReLinker
import com.google.firebase.FirebaseApp

class MainApplication : MultiDexApplication(), MessagesApplication, ReactApplication, MobileServicesApplication, AppmetricaApplication, FacebookApplication, AppsflyerApplication, ClientIdApplication {
    /**
     * Created with a main-looper Handler when the application object is constructed, before
     * onCreate runs.
     */
    override val messagesManager = MessagesManager(Handler(Looper.getMainLooper()))

    private val mReactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean {
            // Always false, so the host never loads JavaScript from a packager or shows the
            // developer menu.
            return false
        }

        override fun getPackages(): List<ReactPackage> {
            // The image pipeline is built here so its bitmap memory cache limits come from
            // CustomBitmapMemoryCacheParamsSupplier instead of Fresco defaults; MainPackageConfig
            // hands it to the main React package.
            val imagePipelineConfig = ImagePipelineConfig.newBuilder(applicationContext)
                .setBitmapMemoryCacheParamsSupplier(CustomBitmapMemoryCacheParamsSupplier(applicationContext)).build()
            val config = MainPackageConfig.Builder()
                .setFrescoConfig(imagePipelineConfig).build()
            return PackageList(this, config).packages
        }

        override fun getJSMainModuleName(): String {
            return "mobile/index"
        }

        override fun getJSBundleFile(): String? {
            // CodePush returns the path of the latest installed update, falling back to the bundle
            // shipped in the APK.
            return CodePush.getJSBundleFile()
        }
    }

    private val mNewArchitectureNativeHost: ReactNativeHost = MainApplicationReactNativeHost(this)

    override val reactNativeHost: ReactNativeHost
        get() = mReactNativeHost

    override val isHuaweiServicesAvailable: Boolean
        get() {
            // Google wins when both are present: this returns false whenever Play services report
            // SUCCESS, and only otherwise asks Huawei.
            if (isGooglePlayServicesAvailable) {
                return false
            } else {
                return HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(this) == ConnectionResult.SUCCESS
            }
        }
    override val isGooglePlayServicesAvailable: Boolean
        get() {
            // Queried on every read rather than cached, so it follows the current state of Play
            // services.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
        }

    override val userAgent: String
        get() = if (!isGooglePlayServicesAvailable && isHuaweiServicesAvailable) "android-huawei" else "android"

    override val appmetricaKey: String
        get() = getString(R.string.appmetrica_api_key)

    override val appmetricaAppId: String
        get() = getString(R.string.appmetrica_app_id)

    override val facebookAppId: String
        get() = getString(R.string.facebook_app_id)

    override val appsflyerId: String
        get() = getString(R.string.appsflyer_key)

    override val clientId: String
        get() = getString(R.string.google_oauth2_client_id_release)

    override fun onCreate() {
        super.onCreate()
        // Set before anything creates the React instance, so TurboModules stay off for the whole
        // process.
        ReactFeatureFlags.useTurboModules = false
        // SoLoader is initialised first because React Native loads its native libraries through
        // it.
        this.initSoLoader()
        this.initFirebase()
        this.initBugSnag()
        this.initAppsFlyer()
    }

    private fun initAppsFlyer() {
        // Passes the installer package name, as reported by EoAnalyticsManager, as AppsFlyer's
        // out-of-store source.
        AppsFlyerLib.getInstance().setOutOfStore(EoAnalyticsManager.getInstallerPackageName(applicationContext))
    }

    private fun initBugSnag() {
        // Both native libraries are loaded explicitly through ReLinker before Bugsnag starts.
        ReLinker.loadLibrary(this, "bugsnag-ndk")
        ReLinker.loadLibrary(this, "bugsnag-plugin-android-anr")
        // Configuration.load reads the base settings from the manifest; the lines below then turn
        // on every listed error type and automatic detection.
        val bugsnagConfig = Configuration.load(this)
        bugsnagConfig.enabledErrorTypes.anrs = true
        bugsnagConfig.enabledErrorTypes.ndkCrashes = true
        bugsnagConfig.enabledErrorTypes.unhandledExceptions = true
        bugsnagConfig.enabledErrorTypes.unhandledRejections = true
        bugsnagConfig.autoDetectErrors = true
        Bugsnag.start(this, bugsnagConfig)
    }

    private fun initFirebase() {
        FirebaseApp.initializeApp(this)
        try {
            // Any exception here is swallowed, so a Crashlytics failure cannot stop application
            // startup; collection then stays at its default.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } catch (ignored: Exception) {
        }
    }

    private fun initSoLoader() {
        // false means the app does not use native exopackage, so libraries are looked up in the
        // normal install location.
        SoLoader.init(this, false)
    }
}
