/*
 * A ReactNativeHost whose package list is rebuilt from PackageList, with a default
 * MainPackageConfig, on every getPackages call.
 */
package com.garvomex.newarchitecture

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainPackageConfig

/** The host for the new architecture: the app's packages, without developer support. */
class MainApplicationReactNativeHost(application: Application) : ReactNativeHost(application) {
    /**
     * PackageList also passes this false on to CodePush.
     */
    override fun getUseDeveloperSupport(): Boolean {
        return false
    }

    override fun getPackages(): List<ReactPackage> {
        return PackageList(this, MainPackageConfig.Builder().build()).packages
    }
}
