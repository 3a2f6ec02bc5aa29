/*
 * Signs a user in with Facebook or Google from JavaScript and settles a single stored promise with
 * the resulting access token. Google uses the Play Services account picker and GoogleAuthUtil when
 * Play Services is present. Otherwise it falls back to an AppAuth authorization-code flow in a
 * Custom Tab, but only when the application supplies a client id. Each flow ends in
 * onActivityResult, which sorts results by request code and either settles the promise or passes
 * the result on to the Facebook callback manager.
 */
package com.eo.react_native_eo_social_login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.AccountPicker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class RNSocialLoginModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {

    /**
     * Holds the pending login promise; each login call stores its own, and a settled promise is
     * always cleared to null.
     */
    private var mLoginCallback: Promise? = null
    // The account whose token needed the recovery screen, whose result carries no account name
    private var mRecoverAccountName: String? = null
    /**
     * Receives every activity result whose request code is not one of the Google codes.
     */
    private val mFacebookCallbackManager = CallbackManager.Factory.create()

    companion object {
        // The oauth2: prefix makes GoogleAuthUtil return an OAuth2 access token for the email
        // scope.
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
        val providers = arrayListOf<String>(PROVIDER_FACEBOOK, PROVIDER_GOOGLE)
        val res = Arguments.createArray()
        providers.forEach {
            var addProvider = true
            // Facebook is always listed, while Google is listed only if Play Services is available
            // or the application can supply a client id for the AppAuth fallback.
            if (it == PROVIDER_GOOGLE && !Utils.isGooglePlayServicesAvailable(reactContext) && !(reactContext.currentActivity?.application is ClientIdApplication)) {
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
        // The listener is added here and removed in onCatalystInstanceDestroy, so activity results
        // reach this module only while it is alive.
        reactContext.addActivityEventListener(this)
    }

    @ReactMethod
    fun login(provider: String, cb: Promise) {
        if (provider == PROVIDER_GOOGLE) {
            var requested = false
            if (Utils.isGooglePlayServicesAvailable(reactContext)) {
                // The picker offers only com.google accounts, and its result returns with request
                // code 200.
                val intent = AccountPicker.newChooseAccountIntent(
                        AccountPicker.AccountChooserOptions.Builder()
                                .setAllowableAccountsTypes(listOf("com.google"))
                                .build(),
                );
                try {
                    reactContext.currentActivity?.startActivityForResult(intent, LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, null)
                    mLoginCallback = cb
                    requested = true
                }
                catch (e: Exception) {
                    cb.reject(e)
                    // Marking the request as handled after a rejection keeps the AppAuth fallback
                    // from also running on the same promise.
                    requested = true
                }
            }
            if (!requested) {
                if (reactContext.currentActivity?.application is ClientIdApplication) {
                    val serviceConfiguration = AuthorizationServiceConfiguration(
                            Uri.parse("https://accounts.google.com/o/oauth2/auth"),
                            Uri.parse("https://oauth2.googleapis.com/token") /* token endpoint */
                    )

                    val clientId = (reactContext.currentActivity!!.application as ClientIdApplication).clientId
                    // The redirect uses the app's package name as a custom scheme, so the browser
                    // returns to this app.
                    val redirectUri = Uri.parse("${reactContext.applicationContext.packageName}:/oauth2callback")
                    val builder = AuthorizationRequest.Builder(
                            serviceConfiguration,
                            clientId,
                            "code",
                            redirectUri
                    )
                    builder.setScope("profile")
                    val req = builder.build()
                    val authService = AuthorizationService(reactContext)
                    // The authorization page opens in a Custom Tab, and AppAuth delivers the
                    // redirect back with request code 300.
                    val intent = authService.createCustomTabsIntentBuilder(req.toUri()).build()
                    reactContext.currentActivity?.startActivityForResult(authService.getAuthorizationRequestIntent(req, intent), LOGIN_GOOGLE_OAUTH2_REQUEST_CODE)
                    mLoginCallback = cb
                    requested = true
                }
            }
            if (!requested) {
                // Reached when Play Services is missing and the application is not a
                // ClientIdApplication.
                cb.reject(Exception("Not available"))
            }
        }
        else if (provider == PROVIDER_FACEBOOK) {
            mLoginCallback = cb
            reactContext.currentActivity?.let {
                // Logging out first makes each call start a fresh Facebook login.
                LoginManager.getInstance().logOut()
                LoginManager.getInstance().logInWithReadPermissions(it, listOf("public_profile", "email"))
                // Each outcome unregisters this callback, so a later login registers its own
                // without stacking handlers.
                LoginManager.getInstance().registerCallback(mFacebookCallbackManager, object: FacebookCallback<LoginResult> {
                    override fun onCancel() {
                        LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
                        // Cancelling resolves the promise with null rather than rejecting it.
                        sendLoginCallback(null)
                    }

                    override fun onError(error: FacebookException) {
                        LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
                        mLoginCallback?.reject(error)
                        mLoginCallback = null
                    }

                    override fun onSuccess(result: LoginResult) {
                        LoginManager.getInstance().unregisterCallback(mFacebookCallbackManager)
                        // A missing or empty token also resolves null, through sendLoginCallback.
                        sendLoginCallback(result.accessToken?.token)
                    }
                })
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {

    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        val accountName = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) ?: mRecoverAccountName
        // 201 returns from the activity started in the UserRecoverableAuthException handler below and is treated the same
        // as 200, for the account that handler kept.
        if (requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE || requestCode == LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
            // getToken blocks, so it runs on a new thread, and every promise outcome is posted
            // back to the native modules queue thread.
            if (resultCode == RESULT_OK) {
                Thread(Runnable {
                    try {
                        val account = Account(accountName.orEmpty(), "com.google")
                        val token = GoogleAuthUtil.getToken(reactContext.currentActivity!!, account, LOGIN_GOOGLE_SCOPE)
                        reactContext.runOnNativeModulesQueueThread {
                            sendLoginCallback(token)
                        }
                    }
                    catch (e: UserRecoverableAuthException) {
                        reactContext.runOnNativeModulesQueueThread {
                            // Keeping the account name lets the 201 result, whose data has no
                            // account name, fetch the token for the same account.
                            mRecoverAccountName = accountName
                            try {
                                reactContext.currentActivity?.startActivityForResult(e.intent, LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR, null)
                            }
                            catch (ex: Exception) {
                                try {
                                    reactContext.runOnNativeModulesQueueThread {
                                        // If the recovery screen cannot start, the login fails
                                        // with that error.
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
                // Any non-OK result from the picker or the recovery screen is treated as a cancel
                // and resolves null.
                mLoginCallback?.resolve(null)
                mLoginCallback = null
            }
        }
        else if (requestCode == LOGIN_GOOGLE_OAUTH2_REQUEST_CODE) {
            // A cancelled flow or a result without data resolves null, as the else branch shows.
            if (resultCode != RESULT_CANCELED && data != null) {
                val resp = AuthorizationResponse.fromIntent(data)
                val ex = AuthorizationException.fromIntent(data)
                val authState = AuthState(resp, ex)
                if (resp != null && reactContext.currentActivity != null) {
                    // The authorization code is exchanged for tokens asynchronously, and the
                    // promise settles in the callback.
                    AuthorizationService(reactContext.currentActivity!!).performTokenRequest(resp.createTokenExchangeRequest()) { response, exception ->
                        if (response != null && exception == null) {
                            authState.update(response, exception);
                            sendLoginCallback(response.accessToken);
                        }
                        else {
                            mLoginCallback?.reject(exception)
                            mLoginCallback = null
                        }
                    }
                }
                else {
                    // An error redirect carries its AuthorizationException
                    mLoginCallback?.reject(ex ?: Exception("Not available"))
                    mLoginCallback = null
                }
            }
            else {
                sendLoginCallback(null)
            }
        }
        else {
            // Facebook's login activity reports here, and the callback manager then calls the
            // registered FacebookCallback.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A null or empty token resolves null, otherwise a map with a single token entry; in both
     * cases the promise is cleared, so only the first outcome reaches JavaScript.
     */
    private fun sendLoginCallback(token: String?) {
        if (token.isNullOrEmpty()) {
            mLoginCallback?.resolve(null)
        }
        else {
            val response = Arguments.createMap().apply {
                putString("token", token)
            }
            mLoginCallback?.resolve(response)
        }
        mLoginCallback = null
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        // Mirrors the registration in initialize so a destroyed module stops receiving activity
        // results.
        reactContext.removeActivityEventListener(this)
    }
}
