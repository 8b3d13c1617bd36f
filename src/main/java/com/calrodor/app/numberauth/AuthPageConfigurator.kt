/*
 * Sets up the agreement line of the SDK's auth page before it opens. It first calls
 * removeAuthRegisterViewConfig, then applies an AuthUIConfig that lists the user agreement, the
 * privacy policy and the carrier's terms, and it sets the checkbox's initial state from agreed.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/** 授权页的协议与勾选状态 */
object AuthPageConfigurator {
  fun configure(
    helper: PhoneNumberAuthHelper,
    activity: Activity,
    userAgreementUrl: String,
    privacyUrl: String,
    carrierTermsUrl: String,
    carrierProtocolUrl: String?,
    agreed: Boolean,
    vendor: String?,
  ) {
    // 每次拉起都从干净的授权页开始
    helper.removeAuthRegisterViewConfig()
    // The carrier title comes from the resolved carrier name: the vendor passed in, else the SDK's
    // carrier, else the SIM operator. For example, vendor "CMCC" gives 《中国移动认证服务条款》.
    val carrierTitle = CarrierTerms.buildTitle(CarrierTerms.resolveVendorName(helper, vendor, activity))
    val config = AuthUIConfig.Builder()
      .setAppPrivacyOne("《用户协议》", userAgreementUrl)
      .setAppPrivacyTwo("《隐私政策》", privacyUrl)
      .setAppPrivacyThree(carrierTitle, CarrierTerms.resolveUrl(carrierProtocolUrl, carrierTermsUrl, vendor))
      .setPrivacyState(agreed)
      .create()
    helper.setAuthUIConfig(config)
  }

  /** 授权页使用与关闭时相同的淡入淡出过渡 */
  fun onTracked(activity: Activity) {
    // overridePendingTransition affects only the transition that was just requested, so call this
    // right after the auth page is started or finished.
    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
  }
}
