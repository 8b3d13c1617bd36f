/*
 * Adds a centred 「短信验证码登录」 text view to the auth page under the key switch_sms. A tap only runs
 * onSwitch, so rejecting the login and closing the page are up to the caller.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.view.Gravity
import android.widget.TextView
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/** 授权页上的「短信验证码登录」入口 */
object AuthPageSwitcher {
  fun bind(helper: PhoneNumberAuthHelper, activity: Activity, onSwitch: () -> Unit) {
    val switchView = TextView(activity).apply {
      text = "短信验证码登录"
      gravity = Gravity.CENTER
      setOnClickListener { onSwitch() }
    }
    helper.addAuthRegistViewConfig("switch_sms", AuthRegisterViewConfig.Builder().setView(switchView).build())
  }
}
