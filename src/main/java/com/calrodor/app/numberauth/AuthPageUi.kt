/*
 * Adds a row with a WeChat login button to the auth page and lets JS show or hide it. The chosen
 * visibility is kept in moreLoginVisible across pages. moreLoginRow weakly holds the latest row,
 * so a visibility change also reaches a page that is already open.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import com.mobile.auth.gatewayauth.AuthRegisterViewConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import java.lang.ref.WeakReference

/** 授权页的「其他登录方式」一栏 */
object AuthPageUi {
  /**
   * This is null before applyStyle has run and after prepare, and also once the row has been
   * collected. In those cases setMoreLoginVisible only records the flag.
   */
  private var moreLoginRow: WeakReference<View>? = null
  private var moreLoginVisible = true

  /** 忘掉上一个授权页的视图 */
  fun prepare() {
    moreLoginRow = null
  }

  fun applyStyle(helper: PhoneNumberAuthHelper, activity: Activity, showWechatLogin: Boolean, offsetDp: Int) {
    if (!showWechatLogin) return
    val row = LinearLayout(activity).apply {
      gravity = Gravity.CENTER
      // The offset is in dp and is scaled by screen density: 20 dp at density 3.0 gives a 60 px
      // top margin.
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { topMargin = (offsetDp * activity.resources.displayMetrics.density).toInt() }
      visibility = if (moreLoginVisible) View.VISIBLE else View.GONE
      addView(Button(activity).apply {
        text = "微信登录"
        setOnClickListener { LvNumberAuthModule.startWechatAuth() }
      })
    }
    moreLoginRow = WeakReference(row)
    helper.addAuthRegistViewConfig("more_login", AuthRegisterViewConfig.Builder().setView(row).build())
  }

  /** 立即生效，之后拉起的授权页也沿用 */
  fun setMoreLoginVisible(visible: Boolean) {
    moreLoginVisible = visible
    moreLoginRow?.get()?.visibility = if (visible) View.VISIBLE else View.GONE
  }
}
