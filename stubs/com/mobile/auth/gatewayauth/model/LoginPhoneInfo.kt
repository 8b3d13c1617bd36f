// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth.model

/** The masked login number and its carrier. */
class LoginPhoneInfo(val phoneNumber: String?, val protocolUrl: String?, val vendor: String?)
