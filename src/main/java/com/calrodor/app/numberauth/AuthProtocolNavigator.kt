/*
 * Lists the user agreement, the privacy policy and the carrier terms in that fixed order, so the
 * index of a picked item maps straight back into protocols. Picking one passes its title and URL
 * to onOpen, 同意 checks the SDK's agreement box, and 取消 only dismisses the dialog.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.app.AlertDialog
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/** 未勾选协议时点击登录：在授权页上列出协议 */
object AuthProtocolNavigator {
  fun showProtocols(
    host: Activity,
    helper: PhoneNumberAuthHelper,
    userAgreementUrl: String,
    privacyUrl: String,
    carrierTitle: String,
    carrierUrl: String,
    onOpen: (title: String, url: String) -> Unit,
  ) {
    val protocols = listOf("《用户协议》" to userAgreementUrl, "《隐私政策》" to privacyUrl, carrierTitle to carrierUrl)
    AlertDialog.Builder(host)
      .setItems(protocols.map { it.first }.toTypedArray()) { _, which ->
        val (title, url) = protocols[which]
        onOpen(title, url)
      }
      .setPositiveButton("同意") { _, _ -> helper.setProtocolChecked(true) }
      .setNegativeButton("取消", null)
      .show()
  }
}
