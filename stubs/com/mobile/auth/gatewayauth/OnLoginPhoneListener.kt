// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.model.LoginPhoneInfo

/** Answers of the masked-number fetch. */
interface OnLoginPhoneListener {
  fun onGetLoginPhone(loginPhoneInfo: LoginPhoneInfo?)

  fun onGetFailed(error: String?)
}
