/*
 * Utils prefers these flags over the SDK checks whenever the application implements this
 * interface, even when a flag is false.
 */
package com.eo.android_utils.messages

/**
 * An application that tells which mobile services the device has. The modules read it to choose
 * between Google and Huawei for analytics, push and login.
 */
interface MobileServicesApplication {
    val isGooglePlayServicesAvailable: Boolean
    val isHuaweiServicesAvailable: Boolean

    /** "android", or "android-huawei" on a device with Huawei services only. */
    val userAgent: String
}
