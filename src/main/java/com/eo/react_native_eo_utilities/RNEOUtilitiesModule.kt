/*
 * Exposes device queries and a background timer service to JavaScript as the "RNEOUtilities"
 * module. The synchronous methods report device class, navigation bar height, user agent and
 * install source; the others show a toast, hide the keyboard or end the process. For timers,
 * initialize creates a handler on a dedicated HandlerThread. setTimeout and setInterval post
 * runnables to that handler and store them in a map under a counter id, and each firing emits an
 * event carrying that id. The clear methods remove one runnable, and onCatalystInstanceDestroy
 * removes all of them and quits the looper.
 */
package com.eo.react_native_eo_utilities

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.eo.android_utils.messages.MobileServicesApplication
import me.drakeet.support.toast.ToastCompat
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class RNEOUtilitiesModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Assigned in initialize and nulled in stopAllBackgroundTimers; setTimeout and setInterval
   * dereference it with !!, so initialize must run first.
   */
  private var mBackgroundTimerHandler: Handler? = null
  /**
   * Timeouts and intervals share this counter, and incrementAndGet starts it at 1: a first
   * setTimeout returns 1.0 and a following setInterval returns 2.0.
   */
  private val mLastTimeoutId = AtomicLong(0)
  /**
   * Entries leave only through clearBackgroundTimer or stopAllBackgroundTimers; a timeout's entry
   * stays in the map after it fires.
   */
  private val mBackgroundTimerCallbacks: ConcurrentHashMap<Long, Runnable> = ConcurrentHashMap()

  override fun getName(): String {
    return "RNEOUtilities"
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun isSlowPerformingDevice(): Boolean {
    val manager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Below API M, or on a low-RAM device, the result is true without checking cores or memory.
    return if (Build.VERSION.SDK_INT < MIN_API || manager.isLowRamDevice) {
      true
    } else {
      // memoryClass is the per-app heap limit in megabytes, so 8 cores with a 96 MB limit still
      // yields true because 96 < 128.
      Runtime.getRuntime().availableProcessors() < MIN_PROCESSORS || manager.memoryClass < MIN_MEMORY
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getNavbarHeight(): Int {
    try {
      // An on-screen navigation bar is only expected when there are no hardware menu/back keys
      val hasMenu = ViewConfiguration.get(reactContext).hasPermanentMenuKey()
      val hasBack = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
      // With either hardware key present, the method skips the lookup and returns 0.
      if (!hasMenu && !hasBack) {
        val resources = reactContext.resources
        val tablet = isTablet
        val orientation = resources.configuration.orientation

        // Portrait always reads navigation_bar_height; in landscape a tablet reads
        // navigation_bar_height_landscape and a phone reads navigation_bar_width.
        val resourceId = if (tablet) {
          if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
          } else {
            resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android")
          }
        } else {
          if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
          } else {
            resources.getIdentifier("navigation_bar_width", "dimen", "android")
          }
        }
        // getIdentifier returns 0 for an unknown name, which falls through to the final return of
        // 0.
        if (resourceId > 0) {
          return resources.getDimensionPixelSize(resourceId)
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return 0
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun getUserAgent(): String {
    var userAgent = "android"
    // Any other Application class keeps the default "android".
    if (this.reactContext.applicationContext is MobileServicesApplication) {
      userAgent = (this.reactContext.applicationContext as MobileServicesApplication).userAgent
    }
    return userAgent
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Throws(PackageManager.NameNotFoundException::class)
  fun installedFromStore(): Boolean {
    var packageName: String? = null
    // Before API R the installer comes from getInstallerPackageName; from R on it is the
    // initiating package from getInstallSourceInfo, which throws NameNotFoundException as declared
    // above.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      @Suppress("DEPRECATION")
      packageName = reactContext.packageManager
        .getInstallerPackageName(reactContext.applicationContext.packageName)
    } else {
      packageName = reactContext.packageManager
        .getInstallSourceInfo(reactContext.applicationContext.packageName).initiatingPackageName
    }
    // A null or empty installer, or one outside APP_STORES_PACKAGES, gives false.
    if (packageName.isNullOrEmpty() || !APP_STORES_PACKAGES.contains(packageName)) {
      return false
    }
    return true
  }

  @ReactMethod
  fun showToast(text: String) {
    ToastCompat.makeText(reactContext, text, Toast.LENGTH_SHORT).show()
  }

  @ReactMethod
  fun hideKeyboard() {
    try {
      val activity = reactContext.currentActivity
      // A missing activity or content view does nothing; posting runs the hide on the UI thread,
      // and any exception is discarded.
      activity?.findViewById<View>(android.R.id.content)?.let { view ->
        view.post {
          val imm = reactContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
          imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
      }
    } catch (e: Exception) {
    }
  }

  @ReactMethod
  fun exitApp() {
    // Ends the process at once, so no further code in the app runs.
    Process.killProcess(Process.myPid())
  }

  private val isTablet: Boolean
    get() = reactContext.resources.getBoolean(R.bool.is_tablet)

  /**
   * Each pending runnable is removed before the map is cleared; quitSafely then lets already-due
   * messages run but drops delayed ones.
   */
  private fun stopAllBackgroundTimers() {
    for (timerId in mBackgroundTimerCallbacks.keys) mBackgroundTimerHandler?.removeCallbacks(
      mBackgroundTimerCallbacks[timerId]!!
    )
    mBackgroundTimerCallbacks.clear()
    mBackgroundTimerHandler?.looper?.quitSafely()
    mBackgroundTimerHandler = null
  }

  override fun initialize() {
    super.initialize()
    // The new thread starts before stopAllBackgroundTimers, which tears down any previous handler
    // before this one replaces it.
    val handlerThread = HandlerThread("RNEOBackgroundTimerThread").apply { start() }

    stopAllBackgroundTimers()
    mBackgroundTimerHandler = Handler(handlerThread.looper)
  }

  private fun clearBackgroundTimer(timerId: Double) {
    val timerIdLong = timerId.toLong()
    mBackgroundTimerCallbacks[timerIdLong]?.let { callback ->
      mBackgroundTimerHandler?.removeCallbacks(callback)
      // An interval running right now re-posts itself; this removes it once that run ends.
      mBackgroundTimerHandler?.post { mBackgroundTimerHandler?.removeCallbacks(callback) }
    }
    // Removing an id that is absent has no effect.
    mBackgroundTimerCallbacks.remove(timerIdLong)
  }

  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    stopAllBackgroundTimers()
  }

  @ReactMethod
  fun clearInterval(timerId: Double) {
    clearBackgroundTimer(timerId)
  }

  @ReactMethod
  fun clearTimeout(timerId: Double) {
    clearBackgroundTimer(timerId)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun setInterval(delay: Double): Double {
    val timeoutId = mLastTimeoutId.incrementAndGet()

    // The interval receives the handler so that it can re-post itself after each run.
    val runnable: Runnable = IntervalCallback(
      timeoutId, reactContext, mBackgroundTimerHandler!!, delay.toLong()
    )

    // The first run comes after delay ms; later runs are spaced delay ms after each previous run
    // ends.
    mBackgroundTimerHandler!!.postDelayed(runnable, delay.toLong())
    mBackgroundTimerCallbacks[timeoutId] = runnable

    return timeoutId.toDouble()
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun setTimeout(ms: Double): Double {
    val timeoutId = mLastTimeoutId.incrementAndGet()

    // A timeout emits once under the same event name as intervals, so JavaScript tells them apart
    // only by id.
    val runnable: Runnable = Runnable {
      val params = Arguments.createMap().apply { putDouble(ID_EVENT_KEY, timeoutId.toDouble()) }
      emitEvent(reactContext, ON_TIMEOUT_EVENT, params)
    }

    mBackgroundTimerHandler!!.postDelayed(runnable, ms.toLong())
    mBackgroundTimerCallbacks[timeoutId] = runnable

    return timeoutId.toDouble()
  }

  /** Emits the timer event and reschedules itself every [interval] milliseconds. */
  class IntervalCallback(
    private val id: Long,
    reactContext: ReactApplicationContext,
    private val handler: Handler,
    private val interval: Long
  ) : Runnable {
    /**
     * Held weakly; once the context is collected, run returns without re-posting, which ends the
     * interval.
     */
    private val mContext: WeakReference<ReactApplicationContext> = WeakReference(reactContext)

    override fun run() {
      val context = mContext.get() ?: return

      val params = Arguments.createMap().apply { putDouble(ID_EVENT_KEY, id.toDouble()) }

      emitEvent(context, ON_TIMEOUT_EVENT, params)

      // Re-posts this same instance, so removeCallbacks with the stored runnable still matches it.
      handler.postDelayed(this, interval)
    }
  }

  companion object {
    private const val ON_TIMEOUT_EVENT: String = "RNEOUtilitiesModule.onTimeoutEvent"
    private const val ID_EVENT_KEY = "id"
    private const val MIN_API = Build.VERSION_CODES.M
    private const val MIN_PROCESSORS = 4
    private const val MIN_MEMORY = 128
    private const val GOOGLE_STORE_PACKAGE = "com.android.vending"
    private const val HUAWEI_STORE_PACKAGE = "com.huawei.appmarket"
    private const val OPPO_STORE_PACKAGE = "com.heytap.market"
    private const val XIAOMI_STORE_PACKAGE = "com.xiaomi.mipicks"

    /**
     * installedFromStore compares the installer package against these entries.
     */
    val APP_STORES_PACKAGES: List<String> = mutableListOf(
      GOOGLE_STORE_PACKAGE,
      HUAWEI_STORE_PACKAGE,
      OPPO_STORE_PACKAGE,
      XIAOMI_STORE_PACKAGE
    )

    /**
     * Delivers the event to JavaScript listeners through RCTDeviceEventEmitter.
     */
    private fun emitEvent(context: ReactApplicationContext, eventName: String, params: WritableMap) {
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }
  }
}
