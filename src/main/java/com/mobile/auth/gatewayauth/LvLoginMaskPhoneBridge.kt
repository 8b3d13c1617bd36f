/*
 * Hands secret to the helper from getInstance on every call, then requests the masked number from
 * it, passing timeoutMs and listener.
 */
package com.mobile.auth.gatewayauth

import android.content.Context

/** 放在 SDK 包内，以调用 SDK 未公开的脱敏号码接口 */
object LvLoginMaskPhoneBridge {
  fun fetchLoginMaskPhone(context: Context, timeoutMs: Int, secret: String, listener: OnLoginPhoneListener) {
    val helper = PhoneNumberAuthHelper.getInstance(context, null)
    helper.setAuthSDKInfo(secret)
    helper.getLoginMaskPhone(timeoutMs, listener)
  }
}
