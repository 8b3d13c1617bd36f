// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

/** Answers of the env check and of the auth page, as JSON strings. */
interface TokenResultListener {
  fun onTokenSuccess(result: String)

  fun onTokenFailed(result: String)
}
