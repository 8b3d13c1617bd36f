// Stand-in for the carrier one-tap-login SDK: only the members that this project calls. It talks to
// no carrier gateway: it reads the phone from Android's own services and answers on the main looper
// with the JSON strings that the SDK gives.
package com.mobile.auth.gatewayauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import com.mobile.auth.gatewayauth.model.LoginPhoneInfo
import java.util.UUID
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private val context: Context) {
  private val mainHandler = Handler(Looper.getMainLooper())
  private val reporter = Reporter()
  private var secret: String? = null
  internal var tokenListener: TokenResultListener? = null
  internal var uiClickListener: AuthUIControlClickListener? = null
  internal var uiConfig: AuthUIConfig? = null
  internal val registerViews = LinkedHashMap<String, AuthRegisterViewConfig>()
  /** The auth page while it exists. */
  internal var page: LoginAuthActivity? = null

  fun setAuthListener(listener: TokenResultListener?) {
    tokenListener = listener
  }

  fun setAuthSDKInfo(secret: String) {
    this.secret = secret
  }

  fun getReporter(): Reporter = reporter

  /** The carrier of the SIM (CMCC, CUCC or CTCC), or "" for none of them. */
  fun getCurrentCarrierName(): String = vendor().orEmpty()

  /** Answers the token listener 600024 when one-tap login can run here. */
  fun checkEnvAvailable(type: Int) {
    // The type argument is ignored here; the real SDK uses it to tell a number-verification check
    // from a one-tap-login check.
    mainHandler.post {
      val error = envError()
      if (error == null) tokenListener?.onTokenSuccess(answer("600024").toString()) else tokenListener?.onTokenFailed(error)
    }
  }

  /** Pre-fetches a login token; the answer holds no number. */
  fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
    // The timeout is ignored, and the answer comes on a later turn of the main looper; the real
    // SDK waits on the carrier for up to that timeout.
    mainHandler.post {
      val error = envError()
      if (error != null) {
        listener.onTokenFailed(error, null)
      } else {
        listener.onTokenSuccess(answer("600000").put("vendor", vendor()).put("token", newToken()).toString())
      }
    }
  }

  /** Internal to the SDK's package: the masked number of the SIM's line 1. */
  internal fun getLoginMaskPhone(timeout: Int, listener: OnLoginPhoneListener) {
    mainHandler.post {
      val error = envError()
      val number = maskedNumber()
      when {
        error != null -> listener.onGetFailed(error)
        number == null -> listener.onGetFailed(answer("600011", "the SIM gives no number").toString())
        else -> listener.onGetLoginPhone(LoginPhoneInfo(number, null, vendor()))
      }
    }
  }

  /** Opens the auth page from the given context. */
  fun getLoginToken(context: Context, timeout: Int) {
    // The timeout is ignored here, unlike the real SDK, which bounds the token fetch by it.
    mainHandler.post {
      val error = envError()
      if (error != null) {
        tokenListener?.onTokenFailed(error)
        return@post
      }
      val intent = Intent(context, LoginAuthActivity::class.java)
      if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }

  fun quitLoginPage() {
    page?.finish()
  }

  fun setUIClickListener(listener: AuthUIControlClickListener) {
    uiClickListener = listener
  }

  fun setAuthUIConfig(config: AuthUIConfig) {
    uiConfig = config
  }

  fun addAuthRegistViewConfig(id: String, config: AuthRegisterViewConfig) {
    registerViews[id] = config
  }

  fun removeAuthRegisterViewConfig() {
    registerViews.clear()
  }

  /** Checks or clears the protocol checkbox of the open page. */
  fun setProtocolChecked(checked: Boolean) {
    page?.setProtocolChecked(checked)
  }

  /**
   * Empty here; in the real SDK this hides the loading indicator that the auth page shows after
   * the login tap.
   */
  fun hideLoginLoading() {}

  fun userControlAuthPageCancel() {}

  fun closeAuthPageReturnBack(enable: Boolean) {}

  fun setAuthPageUseDayLight(enable: Boolean) {}

  fun expandAuthPageCheckedScope(expand: Boolean) {}

  internal fun maskedNumber(): String? {
    val number = telephony().line1Number?.trim().orEmpty()
    if (number.length < 7) return null
    return number.take(3) + "****" + number.takeLast(4)
  }

  private fun telephony() = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

  private fun vendor(): String? = when (telephony().simOperator) {
    "46000", "46002", "46004", "46007", "46008" -> "CMCC"
    "46001", "46006", "46009" -> "CUCC"
    "46003", "46005", "46011" -> "CTCC"
    else -> null
  }

  /** The failure answer that stops every call, or null when the SDK can run. */
  private fun envError(): String? {
    val tm = telephony()
    return when {
      secret.isNullOrBlank() -> answer("600017", "no secret set").toString()
      tm.simState != TelephonyManager.SIM_STATE_READY -> answer("600007", "SIM not ready").toString()
      !tm.isDataEnabled -> answer("600008", "mobile data off").toString()
      vendor() == null -> answer("600009", "unknown carrier").toString()
      else -> null
    }
  }

  companion object {
    private var instance: PhoneNumberAuthHelper? = null

    /** One helper for the app; a non-null listener replaces the current one. */
    @JvmStatic
    fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
      val app = context.applicationContext
      val helper = instance?.takeIf { it.context === app } ?: PhoneNumberAuthHelper(app).also { instance = it }
      if (listener != null) helper.tokenListener = listener
      return helper
    }

    internal fun answer(code: String, msg: String? = null): JSONObject =
      JSONObject().put("code", code).apply { if (msg != null) put("msg", msg) }

    internal fun newToken(): String = UUID.randomUUID().toString()
  }
}
