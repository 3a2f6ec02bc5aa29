/*
 * Gives every test one way to run the app: start() sets up MainActivity through its full
 * lifecycle, optionally installs device packages, then builds a JsBridge from the same
 * ReactInstanceManager's packages. Tests reach modules, events and logs through the members below.
 * until and call advance the main looper and wall time together, so work on other threads can
 * finish.
 */
package com.garvomex

import android.content.pm.PackageInfo
import android.os.Looper
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.garvomex.host.HostRunner
import com.garvomex.host.JsBridge
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android does, and plays JavaScript's side through the app's own packages. */
@RunWith(HostRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    lateinit var bridge: JsBridge
    val app get() = activity.application as MainApplication

    fun start(vararg devicePackages: String) {
        // The event list is static and shared by all tests, so it is cleared first to let each
        // test see only its own events.
        JsBridge.events.clear()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Installed after setup, so they are seen only by code that asks the package manager
        // later, not during onCreate.
        devicePackages.forEach { install(it) }
        bridge = JsBridge(activity, app.reactNativeHost.reactInstanceManager.packages)
    }

    fun install(packageName: String) {
        // A PackageInfo carrying only the name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })
    }

    /**
     * Only modules created so far are searched; throws NoSuchElementException if none is a T.
     */
    inline fun <reified T : NativeModule> module(): T = bridge.modules.values.first { it is T } as T

    fun events(name: String) = JsBridge.events.filter { it.name == name }

    fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Lets the device's clock and threads run until [done], as they would while JavaScript waits. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails once 10 s of real time pass without done() returning true.
            if (System.currentTimeMillis() > end) fail("timed out")
            // Each round gives 5 ms of looper time and 5 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
    }

    /** A JavaScript promise: [settled] once resolved ([value]) or rejected ([error]). */
    class JsPromise {
        @Volatile var settled = false
        @Volatile var value: Any? = null
        @Volatile var error: Any? = null
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            if (method.name == "resolve") value = args[0] else error = args.last { it != null }
            settled = true
            null
        } as Promise
    }

    /**
     * Passes the promise to the method, then waits up to 10 s for it to settle.
     */
    fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also { method(it.promise); until { it.settled } }
}
