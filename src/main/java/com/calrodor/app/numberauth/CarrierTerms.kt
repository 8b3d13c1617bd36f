/*
 * Maps a carrier, given as a code such as CMCC or as a name such as 中国联通, to its terms title and
 * URL, and finds that carrier in the first place. Each lookup tries its sources in a fixed order
 * and skips any that are null or blank. carrierOf is the single place where codes and names are
 * matched, so the title and the URL recognise the same carriers.
 */
package com.calrodor.app.numberauth

import android.content.Context
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

/** 运营商认证服务条款：标题、地址与运营商名称 */
object CarrierTerms {
  private const val CMCC_TERMS_URL = "https://wap.cmpassport.com/resources/html/contract.html"
  private const val CUCC_TERMS_URL = "https://ms.zzx9.cn/html/oauth/protocol2.html"
  private const val CTCC_TERMS_URL = "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"

  fun buildTitle(vendor: String?): String = when (carrierOf(vendor)) {
    "CMCC" -> "《中国移动认证服务条款》"
    "CUCC" -> "《联通统一认证服务条款》"
    "CTCC" -> "《天翼账号服务与隐私协议》"
    else -> "《运营商服务条款》"
  }

  /** SDK 给的协议地址优先，其次 RN 传入的地址，最后是该运营商的公开条款页 */
  fun resolveUrl(protocolUrl: String?, carrierTermsUrl: String?, vendor: String?): String =
    protocolUrl?.takeIf { it.isNotBlank() }
      ?: carrierTermsUrl?.takeIf { it.isNotBlank() }
      ?: when (carrierOf(vendor)) {
        "CMCC" -> CMCC_TERMS_URL
        "CUCC" -> CUCC_TERMS_URL
        "CTCC" -> CTCC_TERMS_URL
        else -> ""
      }

  /** 预取号缓存的运营商，其次 SDK 当前运营商，最后是 SIM 卡运营商名称 */
  fun resolveVendorName(helper: PhoneNumberAuthHelper, vendorFromPrepare: String?, context: Context): String =
    vendorFromPrepare?.takeIf { it.isNotBlank() }
      ?: helper.getCurrentCarrierName().takeIf { it.isNotBlank() }
      ?: context.getSystemService(TelephonyManager::class.java)?.simOperatorName?.takeIf { it.isNotBlank() }
      ?: ""

  /**
   * Codes match ignoring case, and names match by substring, so "cmcc" and "中国移动" both give CMCC.
   * Null, blank or unmatched names give null, which selects the generic title and an empty URL.
   */
  private fun carrierOf(vendor: String?): String? {
    val name = vendor.orEmpty()
    return when {
      name.equals("CMCC", ignoreCase = true) || name.contains("移动") -> "CMCC"
      name.equals("CUCC", ignoreCase = true) || name.contains("联通") -> "CUCC"
      name.equals("CTCC", ignoreCase = true) || name.contains("电信") -> "CTCC"
      else -> null
    }
  }
}
