// Stand-in for the carrier one-tap-login SDK: its auth page, built in code. It shows the masked
// number, the login button, the protocol checkbox, a link per privacy entry and then the views that
// the app registered, and reports taps through the helper's listeners.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class LoginAuthActivity : Activity() {
  private lateinit var helper: PhoneNumberAuthHelper
  private lateinit var protocolBox: CheckBox

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    helper = PhoneNumberAuthHelper.getInstance(this, null)
    helper.page = this
    val config = helper.uiConfig
    val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    layout.addView(TextView(this).apply { text = helper.maskedNumber().orEmpty() })
    layout.addView(Button(this).apply {
      text = "本机号码一键登录"
      setOnClickListener { login() }
    })
    protocolBox = CheckBox(this).apply {
      text = "已阅读并同意"
      isChecked = config?.privacyState == true
    }
    layout.addView(protocolBox)
    config?.privacies?.forEach { (name, url) ->
      layout.addView(TextView(this).apply {
        text = name
        setOnClickListener { click("700004", JSONObject().put("name", name).put("url", url).toString()) }
      })
    }
    helper.registerViews.values.forEach {
      (it.view.parent as? ViewGroup)?.removeView(it.view)
      layout.addView(it.view)
    }
    setContentView(layout)
    Handler(mainLooper).post {
      helper.tokenListener?.onTokenSuccess(PhoneNumberAuthHelper.answer("600001").toString())
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    click("700000", null)
  }

  override fun onDestroy() {
    if (helper.page === this) helper.page = null
    super.onDestroy()
  }

  internal fun setProtocolChecked(checked: Boolean) {
    protocolBox.isChecked = checked
  }

  private fun login() {
    val checked = protocolBox.isChecked
    click("700002", JSONObject().put("isChecked", checked).toString())
    if (checked) {
      val answer = PhoneNumberAuthHelper.answer("600000").put("token", PhoneNumberAuthHelper.newToken())
      helper.tokenListener?.onTokenSuccess(answer.toString())
    }
  }

  private fun click(code: String, json: String?) {
    helper.uiClickListener?.onClick(code, this, json)
  }
}
