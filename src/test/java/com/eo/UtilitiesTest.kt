/*
 * Drives the utilities module through the bridge that AppTest.start builds, then checks each
 * answer against what the Robolectric shadows were set to. The shadows cover memory class and the
 * low-RAM flag, the permanent menu key and screen qualifiers, installed packages and install
 * source, the toast and soft keyboard, and the process kill. The timer test reads back the
 * RNEOUtilitiesModule.onTimeoutEvent events that JsBridge records, each carrying the timer id as a
 * double. Every test must call start() first.
 */
package com.eo

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.view.inputmethod.InputMethodManager
import com.eo.react_native_eo_utilities.RNEOUtilitiesModule
import com.facebook.react.bridge.ReadableMap
import com.garvomex.AppTest
import com.garvomex.host.JsBridge
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowViewConfiguration

class UtilitiesTest : AppTest() {
    /**
     * A getter, so each use looks the module up on the bridge of the latest start(); an
     * initializer would read the lateinit bridge before start() set it and throw.
     */
    private val utilities get() = module<RNEOUtilitiesModule>()

    /**
     * Ids of fired timers in the order they were sent, one entry per firing, so an interval with
     * id 2.0 that ticked three times shows 2.0 three times.
     */
    private fun timeouts() = events("RNEOUtilitiesModule.onTimeoutEvent").map { (it.data as ReadableMap).getDouble("id") }

    @Test
    fun slowDevicesAreLowRamFewCoresOrSmallHeaps() {
        start()
        val activityManager = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        activityManager.setMemoryClass(256)
        // With 256 and no low-RAM flag, only the host's core count decides, so the expected value
        // is computed: on an 8-core machine it expects false.
        assertEquals(Runtime.getRuntime().availableProcessors() < 4, utilities.isSlowPerformingDevice())
        // A memory class of 96 alone makes the device slow, whatever the core count.
        activityManager.setMemoryClass(96)
        assertTrue(utilities.isSlowPerformingDevice())
        activityManager.setMemoryClass(256)
        // The low-RAM flag alone makes it slow even at 256.
        activityManager.setIsLowRamDevice(true)
        assertTrue(utilities.isSlowPerformingDevice())
    }

    @Test
    fun navbarHeightIsZeroWithHardwareKeysElseTheSystemDimen() {
        start()
        ShadowViewConfiguration.setHasPermanentMenuKey(true)
        assertEquals(0, utilities.getNavbarHeight())
        ShadowViewConfiguration.setHasPermanentMenuKey(false)
        val resources = app.resources
        // Reads the framework's own dimen by name, so expectations follow Robolectric's resources
        // rather than fixed pixel values.
        fun dimen(name: String) = resources.getDimensionPixelSize(resources.getIdentifier(name, "dimen", "android"))
        assertEquals(dimen("navigation_bar_height"), utilities.getNavbarHeight())
        // A landscape screen below sw600dp expects navigation_bar_width, while a landscape screen
        // at sw600dp expects navigation_bar_height_landscape.
        RuntimeEnvironment.setQualifiers("land")
        assertEquals(dimen("navigation_bar_width"), utilities.getNavbarHeight())
        RuntimeEnvironment.setQualifiers("sw600dp-land")
        assertEquals(dimen("navigation_bar_height_landscape"), utilities.getNavbarHeight())
    }

    @Test
    fun userAgentAndStoreInstalls() {
        // With this services package installed the user agent gets a suffix; no install source is
        // set yet, so installedFromStore is false.
        start("com.huawei.hwid")
        assertEquals("android-huawei", utilities.getUserAgent())
        assertFalse(utilities.installedFromStore())
        // Four store packages count as a store and an unknown one does not; each is passed as both
        // the initiating and the installing package.
        for ((store, expected) in listOf("com.android.vending" to true, "com.huawei.appmarket" to true, "com.heytap.market" to true,
                "com.xiaomi.mipicks" to true, "com.example.store" to false)) {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, store, store)
            // The store is the assertion message, so a failure names the package.
            assertEquals(store, expected, utilities.installedFromStore())
        }
    }

    @Test
    fun toastKeyboardAndExit() {
        start()
        utilities.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        val keyboard = app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is shown first so that hideKeyboard has something to hide.
        keyboard.showSoftInput(activity.findViewById(android.R.id.content), 0)
        utilities.hideKeyboard()
        // Runs anything posted to the main thread before the keyboard state is read.
        shadowOf(activity.mainLooper).idle()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        utilities.exitApp()
        // ShadowProcess only records the kill, so the JVM keeps running and the test can check it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun timersFireOnTheBackgroundThreadUntilCleared() {
        start()
        val timeout = utilities.setTimeout(10.0)
        val interval = utilities.setInterval(10.0)
        val cleared = utilities.setTimeout(50.0)
        // Timeouts and intervals share one id sequence starting at 1.
        assertEquals(listOf(1.0, 2.0, 3.0), listOf(timeout, interval, cleared))
        // The 50 ms timeout is cleared before it can fire; the later filter shows its id 3.0 never
        // arrives.
        utilities.clearTimeout(cleared)
        // Timers run on their own thread, so real time must pass; until waits up to 10 s for three
        // ticks.
        until { timeouts().count { it == interval } >= 3 }
        Thread.sleep(20)
        utilities.clearInterval(interval)
        // Snapshot taken after clearing; 200 ms of looper time plus 50 ms of real time must add
        // nothing, proving no tick follows clearInterval.
        val fired = timeouts()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(200))
        Thread.sleep(50)
        assertEquals(fired, timeouts())
        // Apart from interval ticks, only the 10 ms timeout fired, exactly once.
        assertEquals(listOf(timeout), fired.filter { it != interval })
        // Event records its thread name when created inside events.add, that is, on the thread
        // that sent it.
        assertTrue(JsBridge.events.all { it.thread == "RNEOBackgroundTimerThread" })

        // JavaScript clears an interval while its tick is being sent.
        val ticking = utilities.setInterval(10.0)
        // Holding the synchronized list's lock blocks events.add, so the timer thread stalls
        // mid-send of its first tick; clearInterval then runs while that tick is in flight.
        synchronized(JsBridge.events) {
            until { Thread.getAllStackTraces().keys.any { it.name == "RNEOBackgroundTimerThread" && it.state == Thread.State.BLOCKED } }
            utilities.clearInterval(ticking)
        }
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(200))
        Thread.sleep(50)
        // Once the lock is released the stalled tick is recorded, but no later one.
        assertEquals(1, timeouts().count { it == ticking })
    }
}
