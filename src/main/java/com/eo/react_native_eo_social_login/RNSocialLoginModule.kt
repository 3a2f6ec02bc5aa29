package com.eo.react_native_eo_social_login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import com.facebook.login.w_2
import com.facebook.login.x_2
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.a_2
import h6.b_2
import net.openid.appauth.c_2
import net.openid.appauth.d_2
import net.openid.appauth.e_2
import net.openid.appauth.f_2
import net.openid.appauth.g_2
import net.openid.appauth.h_2
import z1.i_2
import z1.k_2
import z1.n_2

/**
 * Keeps one pending promise in mLoginCallback. Results resolve with a map holding the token, or
 * with null on cancel or an empty token.
 */
class RNSocialLoginModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    private var mLoginCallback: Promise? = null
    private val mFacebookCallbackManager = i_2.a_2.a()

    companion object {
        private const val LOGIN_GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.email"
        const val LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE = 200
        const val LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 201
        const val LOGIN_GOOGLE_OAUTH2_REQUEST_CODE = 300

        const val PROVIDER_FACEBOOK = "facebook"
        const val PROVIDER_GOOGLE = "google"
    }

    override fun getName() = "RNEOSocialLogin"

    @ReactMethod
    fun getProvidersList(cb: Promise) {
        val providers = arrayListOf<String>("facebook", "google")
        val res = Arguments.createArray()
        providers.forEach {
            var addProvider = true
            // google is listed if Play Services is available, or otherwise if the application
            // supplies a client ID for the browser OAuth flow.
            if (it == "google" && !Utils.isGooglePlayServicesAvailable(reactContext) && !(reactContext.currentActivity?.application is ClientIdApplication)) {
                addProvider = false
            }
            if (addProvider) {
                res.pushString(it)
            }
        }
        cb.resolve(res)
    }

    override fun initialize() {
        super.initialize()
        reactContext.addActivityEventListener(this)
    }

    @ReactMethod
    fun login(provider: String, cb: Promise) {
        if (provider == PROVIDER_GOOGLE) {
            // requested means the promise was handed off or already rejected. If neither the
            // account picker nor the OAuth fallback applies, the call rejects with "Not
            // available".
            var requested = false
            if (Utils.isGooglePlayServicesAvailable(reactContext)) {
                val intent = com.google.android.gms.common.a_2.a(
                        com.google.android.gms.common.a_2.a_3.a_4()
                                .b(listOf("com.google"))
                                .a(),
                );
                try {
                    reactContext.currentActivity?.startActivityForResult(intent, LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, null)
                    mLoginCallback = cb
                    requested = true
                }
                catch (e: Exception) {
                    // A failed launch rejects at once and still counts as requested, so the OAuth
                    // fallback is not tried.
                    cb.reject(e)
                    requested = true
                }
            }
            if (!requested) {
                if (reactContext.currentActivity?.application is ClientIdApplication) {
                    val serviceConfiguration = h_2(
                            Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                            Uri.parse("https://oauth2.googleapis.com/token") /* token endpoint */
                    )

                    val clientId = (reactContext.currentActivity!!.application!! as ClientIdApplication).clientId
                    // The package name serves as a custom scheme, e.g.
                    // com.example.app:/oauth2callback, and must match the redirect registered for
                    // clientId.
                    val redirectUri = Uri.parse("${reactContext.applicationContext.packageName}:/oauth2callback")
                    val builder = e_2.b_2(
                            serviceConfiguration,
                            clientId,
                            "code",
                            redirectUri
                    )
                    builder.n("profile")
                    val req = builder.a()
                    val authService = g_2(reactContext)
                    val intent = authService.b(req.h()).a()
                    reactContext.currentActivity?.startActivityForResult(authService.c(req, intent), LOGIN_GOOGLE_OAUTH2_REQUEST_CODE)
                    mLoginCallback = cb
                    requested = true
                }
            }
            if (!requested) {
                cb.reject(Exception("Not available"))
            }
        }
        else if (provider == PROVIDER_FACEBOOK) {
            // Stored before the activity check, so with no current activity this promise stays
            // pending.
            mLoginCallback = cb
            reactContext.currentActivity?.let {
                w_2.j.c().l()
                w_2.j.c().k(it, listOf("public_profile", "email"))
                w_2.j.c().p(mFacebookCallbackManager, object: k_2<x_2> {
                    override fun onCancel() {
                        w_2.j.c().w(mFacebookCallbackManager)
                        sendLoginCallback(null)
                    }

                    override fun onError(error: n_2) {
                        w_2.j.c().w(mFacebookCallbackManager)
                        mLoginCallback?.reject(error)
                        mLoginCallback = null
                    }

                    override fun onSuccess(result: x_2) {
                        w_2.j.c().w(mFacebookCallbackManager)
                        sendLoginCallback(result.a()?.l())
                    }
                })
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {

    }

    /**
     * Codes 200 and 201 belong to the account picker and 300 to the OAuth redirect. Any other code
     * goes to mFacebookCallbackManager.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        // 201 returns from the activity started in the b_2 handler below and is treated the same
        // as 200.
        if (requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE || requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            if (resultCode == RESULT_OK) {
                // The token lookup runs on a new thread. Every outcome is posted back to the
                // native modules queue thread, so mLoginCallback changes only there.
                Thread(Runnable {
                    try {
                        // A null or empty account name makes Account throw
                        // IllegalArgumentException, and the generic catch below rejects the
                        // promise.
                        val account = Account(accountName, "com.google")
                        val token = a_2.b(reactContext.currentActivity, account, LOGIN_GOOGLE_SCOPE)
                        reactContext.runOnNativeModulesQueueThread {
                            sendLoginCallback(token)
                        }
                    }
                    catch (e: b_2) {
                        reactContext.runOnNativeModulesQueueThread {
                            try {
                                reactContext.currentActivity?.startActivityForResult(e.a(), LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, null)
                            }
                            catch (ex: Exception) {
                                try {
                                    reactContext.runOnNativeModulesQueueThread {
                                        mLoginCallback?.reject(ex)
                                        mLoginCallback = null
                                    }
                                }
                                catch (exx: Exception) {
                                }
                            }
                        }
                    }
                    catch (e: Exception) {
                        try {
                            reactContext.runOnNativeModulesQueueThread {
                                mLoginCallback?.reject(e)
                                mLoginCallback = null
                            }
                        }
                        catch (exx: Exception) {
                        }
                    }
                }).start()
            }
            else {
                // A cancelled picker resolves with null rather than rejecting.
                mLoginCallback?.resolve(null)
                mLoginCallback = null
            }
        }
        else if (requestCode == LOGIN_GOOGLE_OAUTH2_REQUEST_CODE) {
            if (resultCode != RESULT_CANCELED && data != null) {
                val resp = f_2.d(data)
                val ex = d_2.g(data)
                val authState = c_2(resp, ex)
                if (resp != null && reactContext.currentActivity != null) {
                    g_2(reactContext.currentActivity!!).d(resp.b()) { response, exception ->
                        if (response != null && exception == null) {
                            authState.b(response, exception);
                            sendLoginCallback(response.a);
                        }
                    }
                }
            }
            else {
                // A cancelled or data-less OAuth result resolves with null, the same as the
                // picker.
                sendLoginCallback(null)
            }
        }
        else {
            mFacebookCallbackManager.a(requestCode, resultCode, data)
        }
    }

    private fun sendLoginCallback(token: String?) {
        // Null and empty tokens both resolve with null, so JS sees a single "no token" value.
        if (token.isNullOrEmpty()) {
            mLoginCallback?.resolve(null)
        }
        else {
            val response = Arguments.createMap().apply {
                putString("token", token)
            }
            mLoginCallback?.resolve(response)
        }
        // Cleared on every path here, so a late second result cannot settle the same promise
        // again.
        mLoginCallback = null
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Pairs with the addActivityEventListener in initialize.
        reactContext.removeActivityEventListener(this)
    }
}
