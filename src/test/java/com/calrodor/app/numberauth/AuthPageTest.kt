/*
 * Drives the auth page end to end through the module. Each test opens a page with openPage, taps
 * views or calls module methods, then checks how the login promise settled, which events reached
 * JS and whether the page is finishing. In this setup the resolved carrier is CMCC, as the dialog
 * titles show.
 */
package com.calrodor.app.numberauth

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.mobile.auth.gatewayauth.LoginAuthActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class AuthPageTest : ModuleHost() {
  private val cmccTermsUrl = "https://wap.cmpassport.com/resources/html/contract.html"

  @Test
  fun requestLoginTokenResolvesTheTokenOfTheAuthPage() {
    // agreed=true presets the checkbox, so the first tap on the login button resolves with a token
    // at once.
    val (login, page) = openPage("agreed" to true)
    assertEquals(listOf("NumberAuthPagePresented"), eventNames())
    page.tap("本机号码一键登录")
    assertTrue(login.map().getString("token")!!.isNotBlank())
    assertTrue(page.isFinishing)
  }

  @Test
  fun requestLoginTokenRejectsWithoutActivityWhileBusyAndOnBack() {
    // onHostResume(null) leaves the context without a current activity, so requestLoginToken
    // rejects with E_NO_ACTIVITY.
    context.onHostResume(null)
    assertEquals("E_NO_ACTIVITY", call { module.requestLoginToken(JavaOnlyMap(), it) }.code)
    context.onHostResume(Robolectric.buildActivity(android.app.Activity::class.java).setup().get())
    val (login, page) = openPage()
    // A second request while the first page is open rejects with E_BUSY and leaves the first
    // promise pending until back is pressed.
    assertEquals("E_BUSY", call { module.requestLoginToken(JavaOnlyMap(), it) }.code)
    @Suppress("DEPRECATION")
    page.onBackPressed()
    idle()
    assertEquals("E_USER_CANCEL", login.code)
    assertTrue(page.isFinishing)
  }

  @Test
  fun requestLoginTokenRejectsWhatTheSdkRefuses() {
    // With mobile data off on cellular the SDK refuses the token, and its code 600008 appears in
    // the E_TOKEN message. No prepareLogin runs here.
    phone(dataEnabled = false)
    call { module.initSDK("secret", it) }
    val login = call { module.requestLoginToken(JavaOnlyMap(), it) }
    assertEquals("E_TOKEN", login.code)
    assertTrue(login.message!!.contains("600008"))
  }

  @Test
  fun tappedProtocolLinkOpensItInTheWebView() {
    val (login, page) = openPage()
    // A tapped link rejects the login with E_PROTOCOL_OPEN and the link title. It also emits
    // NumberAuthOpenWebView with the privacy URL that openPage passed in.
    page.tap("《隐私政策》")
    assertEquals("E_PROTOCOL_OPEN", login.code)
    assertEquals("《隐私政策》", login.message)
    val (name, payload) = events.last()
    assertEquals("NumberAuthOpenWebView", name)
    assertEquals("https://app.example/privacy", (payload as JavaOnlyMap).getString("url"))
    assertTrue(page.isFinishing)
  }

  @Test
  fun loginWithProtocolsUncheckedListsThemAndOpensTheChosenOne() {
    val (login, page) = openPage()
    page.tap("本机号码一键登录")
    // With the box unchecked, the tap opens AuthProtocolNavigator's dialog instead of settling the
    // promise.
    assertNull(login.code)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals(listOf("《用户协议》", "《隐私政策》", "《中国移动认证服务条款》"), shadowOf(dialog).items.map { it.toString() })
    // Item 2 is the carrier entry. openPage passes no carrier URL, and the asserted URL is
    // CarrierTerms' CMCC public page.
    shadowOf(dialog).clickOnItem(2)
    idle()
    assertEquals("E_PROTOCOL_OPEN", login.code)
    assertEquals(cmccTermsUrl, (events.last().second as JavaOnlyMap).getString("url"))
    assertTrue(page.isFinishing)
  }

  @Test
  fun agreeingInTheProtocolDialogChecksThemForLogin() {
    val (login, page) = openPage()
    page.tap("本机号码一键登录")
    // 同意 checks the SDK's agreement box, so the second tap on the login button goes through to a
    // token.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    page.tap("本机号码一键登录")
    assertTrue(login.map().getString("token")!!.isNotBlank())
  }

  @Test
  fun switchingLoginMethodRejectsAndClosesThePage() {
    val (login, page) = openPage()
    // The view comes from AuthPageSwitcher; the module turns its callback into E_SWITCH_SMS and
    // closes the page.
    page.tap("短信验证码登录")
    assertEquals("E_SWITCH_SMS", login.code)
    assertTrue(page.isFinishing)
  }

  @Test
  fun wechatLoginKeepsTheLoginOpenUntilItFinishes() {
    val (login, page) = openPage("showWechatLogin" to true)
    page.tap("微信登录")
    // drop(1) skips NumberAuthPagePresented. The WeChat button then emits a reset followed by
    // NumberAuthMoreLogin with method wechat.
    assertEquals(listOf("NumberAuthWechatReset", "NumberAuthMoreLogin"), eventNames().drop(1))
    assertEquals("wechat", (events.last().second as JavaOnlyMap).getString("method"))
    // While WeChat auth runs, closing the page does not settle the login;
    // finishWechatAuthFromAuthPage ends it.
    closePage()
    assertNull(login.code)
    assertEquals(true, call { module.finishWechatAuthFromAuthPage(it) }.value)

    // The WeChat state does not carry over: a later page closed the same way rejects with
    // E_USER_CANCEL.
    val (nextLogin, _) = openPage("showWechatLogin" to true)
    closePage()
    assertEquals("E_USER_CANCEL", nextLogin.code)
  }

  @Test
  fun setMoreLoginVisibleHidesTheRowNowAndOnLaterPages() {
    val (_, page) = openPage("showWechatLogin" to true)
    // The row is the button's parent LinearLayout built by AuthPageUi.applyStyle.
    val row = page.view("微信登录").parent as View
    assertEquals(true, call { module.setMoreLoginVisible(false, it) }.value)
    // It hides at once because AuthPageUi still holds this live row.
    assertEquals(View.GONE, row.visibility)
    closePage()
    val (_, laterPage) = openPage("showWechatLogin" to true)
    val laterRow = laterPage.view("微信登录").parent as View
    // A later page builds its row hidden from the remembered flag. Showing the row again then
    // updates that new row in place.
    assertEquals(View.GONE, laterRow.visibility)
    call { module.setMoreLoginVisible(true, it) }
    assertEquals(View.VISIBLE, laterRow.visibility)
  }

  @Test
  fun showAuthPageToastShowsOnlyOverTheAuthPage() {
    // The call resolves false when no auth page is open, and true once one is.
    assertEquals(false, call { module.showAuthPageToast("稍候", it) }.value)
    openPage()
    assertEquals(true, call { module.showAuthPageToast("请稍候", it) }.value)
    assertEquals("请稍候", ShadowToast.getTextOfLatestToast())
  }

  @Test
  fun resumeAuthPageBringsTheOpenPageForward() {
    assertEquals(false, call { module.resumeAuthPage(it) }.value)
    val (_, page) = openPage()
    assertEquals(true, call { module.resumeAuthPage(it) }.value)
    val intent = shadowOf(page).nextStartedActivity
    assertEquals(LoginAuthActivity::class.java.name, intent.component!!.className)
    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LoginAuthActivity forward instead of
    // stacking a new one.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
  }

  @Test
  fun quitLoginPageClosesAndCancelLoginAlsoRejects() {
    val (login, page) = openPage()
    // quitLoginPage with false closes the page and leaves the login unsettled; cancelLogin with
    // true also rejects it with E_USER_CANCEL.
    assertEquals(true, call { module.quitLoginPage(false, it) }.value)
    assertTrue(page.isFinishing)
    assertNull(login.code)

    val (nextLogin, nextPage) = openPage()
    assertEquals(true, call { module.cancelLogin(true, it) }.value)
    assertEquals("E_USER_CANCEL", nextLogin.code)
    assertTrue(nextPage.isFinishing)
  }
}
