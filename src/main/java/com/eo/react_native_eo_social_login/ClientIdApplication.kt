/*
 * SocialLoginTest compares this id with the one in the browser login's authorization request.
 */
package com.eo.react_native_eo_social_login

/** An application that gives the OAuth client id for Google login in the browser. */
interface ClientIdApplication {
    val clientId: String
}
