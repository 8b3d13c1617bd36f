/*
 * Checks CarrierTerms' fallback orders directly, with the SDK helper and SIM taken from
 * ModuleHost's phone.
 */
package com.calrodor.app.numberauth

import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CarrierTermsTest : ModuleHost() {
  @Test
  fun titleFollowsTheVendorCodeOrName() {
    assertEquals("《中国移动认证服务条款》", CarrierTerms.buildTitle("CMCC"))
    // The name is matched by its 联通 substring, not as a code.
    assertEquals("《联通统一认证服务条款》", CarrierTerms.buildTitle("中国联通"))
    assertEquals("《天翼账号服务与隐私协议》", CarrierTerms.buildTitle("CTCC"))
    assertEquals("《运营商服务条款》", CarrierTerms.buildTitle(null))
  }

  @Test
  fun urlIsTheSdkOnesThenTheAppsThenTheCarriersPage() {
    assertEquals("https://sdk", CarrierTerms.resolveUrl("https://sdk", "https://app", "CUCC"))
    // A blank string counts as absent, so " " falls through to the app URL and "" falls through to
    // the carrier's page.
    assertEquals("https://app", CarrierTerms.resolveUrl(" ", "https://app", "CUCC"))
    assertEquals("https://ms.zzx9.cn/html/oauth/protocol2.html", CarrierTerms.resolveUrl(null, "", "CUCC"))
    assertEquals("https://e.189.cn/sdk/agreement/detail.do?hidetop=true", CarrierTerms.resolveUrl(null, null, "中国电信"))
    assertEquals("", CarrierTerms.resolveUrl(null, null, "unknown"))
  }

  @Test
  fun vendorIsThePreparedOneThenTheSdksThenTheSims() {
    val helper = PhoneNumberAuthHelper.getInstance(app, null)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperatorName("中国电信")
    // The prepared vendor wins even though the SIM operator name says 中国电信.
    assertEquals("CTCC", CarrierTerms.resolveVendorName(helper, "CTCC", app))
    // A blank prepared vendor falls back to the SDK's current carrier, which is CMCC for this
    // phone.
    assertEquals("CMCC", CarrierTerms.resolveVendorName(helper, "", app))
    // With SIM operator 00101 the helper's carrier name comes back blank, as the 中国电信 result
    // shows, so the SIM operator name decides.
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimOperator("00101")
    assertEquals("中国电信", CarrierTerms.resolveVendorName(helper, null, app))
  }
}
