// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

/** The parsed form of a TokenResultListener answer. */
class TokenRet(val code: String, val token: String?) {
  companion object {
    /** Throws on text that is not a JSON object. */
    @JvmStatic
    fun fromJson(json: String): TokenRet {
      val obj = JSONObject(json)
      return TokenRet(obj.optString("code"), obj.optString("token").ifEmpty { null })
    }
  }
}
