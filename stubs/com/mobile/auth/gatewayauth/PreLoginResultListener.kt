// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

/** Answers of accelerateLoginPage, as JSON strings. */
interface PreLoginResultListener {
  fun onTokenSuccess(result: String)

  fun onTokenFailed(result: String, error: String?)
}
