/*
 * Robolectric tests of the social login module. They cover which providers are listed, Google
 * login through a picked account when Play services exist or through a browser OAuth flow
 * otherwise, and Facebook login. Each login returns a JsPromise, which the test settles by feeding
 * an activity result through the bridge context.
 */
package com.eo

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.net.Uri
import com.eo.react_native_eo_social_login.RNSocialLoginModule
import com.facebook.internal.CallbackManagerImpl
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.auth.GoogleAuthException
import com.garvomex.AppTest
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SocialLoginTest : AppTest() {
    private val login get() = module<RNSocialLoginModule>()

    /**
     * Turns the provider array into a plain list so it can be compared for equality.
     */
    private fun providers() = (call(login::getProvidersList).value as ReadableArray).toArrayList()

    private fun login(provider: String) = JsPromise().also { login.login(provider, it.promise) }

    /**
     * Delivers a result through the bridge context, the way React hands activity results to
     * modules.
     */
    private fun result(requestCode: Int, resultCode: Int, data: Intent? = null) =
        bridge.context.onActivityResult(activity, requestCode, resultCode, data)

    @Test
    fun googleIsListedWithPlayServicesOrAClientId() {
        start()
        // Google is listed at start, even with no Play services package installed.
        assertEquals(listOf("facebook", "google"), providers())
        install("com.google.android.gms")
        assertEquals(listOf("facebook", "google"), providers())
        // The removal is checked only after onHostDestroy. Then Google is missing from the list,
        // and its login rejects with "Not available".
        shadowOf(app.packageManager).deletePackage("com.google.android.gms")
        bridge.context.onHostDestroy()
        assertEquals(listOf("facebook"), providers())
        assertEquals("Not available", (login("google").error as Exception).message)
    }

    @Test
    fun googleWithPlayServicesGetsTheTokenOfAPickedAccount() {
        start("com.google.android.gms")
        val cancelled = login("google")
        // Google login with Play services starts the account picker under its own request code.
        assertEquals(RNSocialLoginModule.LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        // A cancelled pick resolves null instead of rejecting.
        result(RNSocialLoginModule.LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, Activity.RESULT_CANCELED)
        assertTrue(cancelled.settled)
        assertNull(cancelled.value)

        val account = Account("ana@example.com", "com.google")
        // Only an account that AccountManager knows yields a token. An unknown name rejects with
        // GoogleAuthException.
        shadowOf(AccountManager.get(activity)).addAccount(account)
        val chosen = login("google")
        result(RNSocialLoginModule.LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name))
        until { chosen.settled }
        assertTrue((chosen.value as ReadableMap).getString("token").orEmpty().isNotEmpty())

        val unknown = login("google")
        result(RNSocialLoginModule.LOGIN_GOOGLE_ACCOUNT_REQUEST_CODE, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"))
        until { unknown.settled }
        assertTrue(unknown.error is GoogleAuthException)
    }

    @Test
    fun googleWithoutPlayServicesSignsInInTheBrowserAndExchangesTheCode() {
        start()
        val browser = "com.android.chrome"
        // Installs a browser package plus a resolver entry for browsable http links, so that a
        // browser can be found for the OAuth flow.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = browser; signatures = arrayOf(Signature("00")) })
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = browser; name = "Browser" }
                filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https") }
            })
        val pending = login("google")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RNSocialLoginModule.LOGIN_GOOGLE_OAUTH2_REQUEST_CODE, started.requestCode)
        // The authorization request travels as JSON in the "authRequest" extra. It carries the
        // app's client id and a redirect to the /oauth2callback path of the app's scheme.
        val request = AuthorizationRequest.jsonDeserialize(started.intent.getStringExtra("authRequest")!!)
        assertEquals(app.clientId, request.clientId)
        assertEquals(Uri.parse("com.garvomex:/oauth2callback"), request.redirectUri)
        // Cancelling the browser flow resolves null.
        result(RNSocialLoginModule.LOGIN_GOOGLE_OAUTH2_REQUEST_CODE, Activity.RESULT_CANCELED)
        assertTrue(pending.settled)
        assertNull(pending.value)

        val redirected = login("google")
        // Builds a redirect for the last started request that carries an authorization code, which
        // the module exchanges for a token.
        val redirect = AuthorizationResponse.Builder(AuthorizationRequest.jsonDeserialize(shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("authRequest")!!))
            .setAuthorizationCode("4/0Acode").build()
        result(RNSocialLoginModule.LOGIN_GOOGLE_OAUTH2_REQUEST_CODE, Activity.RESULT_OK, redirect.toIntent())
        until { redirected.settled }
        assertTrue((redirected.value as ReadableMap).getString("token").orEmpty().isNotEmpty())

        val reused = login("google")
        // Replaying the same redirect with its used code rejects with invalid_grant.
        result(RNSocialLoginModule.LOGIN_GOOGLE_OAUTH2_REQUEST_CODE, Activity.RESULT_OK, redirect.toIntent())
        until { reused.settled }
        assertEquals("invalid_grant", (reused.error as AuthorizationException).error)
        val denied = login("google")
        // An ACCESS_DENIED result rejects the promise with that exception itself, already settled
        // when the call returns.
        result(RNSocialLoginModule.LOGIN_GOOGLE_OAUTH2_REQUEST_CODE, Activity.RESULT_OK, AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent())
        assertEquals(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED, denied.error)
    }

    @Test
    fun facebookLoginIsStartedAndItsResultReachesThePromise() {
        start()
        val pending = login("facebook")
        val started = shadowOf(activity).nextStartedActivityForResult
        // Facebook login starts under the Facebook SDK's login request code, and a cancel resolves
        // null.
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), started.requestCode)
        result(started.requestCode, Activity.RESULT_CANCELED)
        until { pending.settled }
        assertNull(pending.value)
    }
}
