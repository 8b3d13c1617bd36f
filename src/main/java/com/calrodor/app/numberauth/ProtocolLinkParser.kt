/*
 * Fills gaps in the payload: a missing name becomes the carrier title, and a missing url is chosen
 * by keywords in the name.
 */
package com.calrodor.app.numberauth

import org.json.JSONObject

/** 解析授权页协议链接点击（700004）的 {"name","url"}，得到标题与地址 */
object ProtocolLinkParser {
  fun parse(
    json: String?,
    userAgreementUrl: String,
    privacyUrl: String,
    carrierTermsUrl: String,
    carrierTitle: String,
    carrierProtocolUrl: String?,
  ): Pair<String, String> {
    // Null or malformed JSON is treated as an empty payload, which gives the carrier title with
    // the carrier URL.
    val link = try {
      JSONObject(json.orEmpty())
    } catch (_: Exception) {
      null
    }
    val name = link?.optString("name").orEmpty()
    val url = link?.optString("url").orEmpty()
    // Vendor is null here, so carrierUrl is the SDK's URL, else carrierTermsUrl, else empty; it
    // never falls back to a carrier's public page.
    val carrierUrl = CarrierTerms.resolveUrl(carrierProtocolUrl, carrierTermsUrl, null)
    if (name.isBlank()) return carrierTitle to url.ifBlank { carrierUrl }
    if (url.isNotBlank()) return name to url
    return name to when {
      name.contains("用户协议") -> userAgreementUrl
      name.contains("隐私") -> privacyUrl
      else -> carrierUrl
    }
  }
}
