// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

import android.content.Context

/** Taps on the auth page: code 700000 back, 700002 login, 700004 a protocol link. */
fun interface AuthUIControlClickListener {
  fun onClick(code: String, context: Context, jsonObj: String?)
}
