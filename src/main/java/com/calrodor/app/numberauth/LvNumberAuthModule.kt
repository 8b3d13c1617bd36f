/*
 * Bridges React Native to the carrier one-tap login SDK through a single lazily created
 * PhoneNumberAuthHelper. The JS side calls initSDK first to store the secret, then prepareLogin,
 * then requestLoginToken. prepareLogin runs up to three stages in order: an environment check,
 * accelerateLoginPage, and an optional masked-number lookup. The stages share one timeout slot and
 * settle preparePromise through finishPrepare. The login flow opens the auth page and settles
 * loginPromise through resolveLogin or rejectLogin; both null the promise before settling, so
 * later calls do nothing. Activity lifecycle callbacks hold a weak reference to the auth page, so
 * toasts, resume and cancel-on-destroy act on that page. The companion object keeps the newest
 * instance for static entry points.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mobile.auth.gatewayauth.LvLoginMaskPhoneBridge
import com.mobile.auth.gatewayauth.OnLoginPhoneListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.manager.FeatureManager
import com.mobile.auth.gatewayauth.model.LoginPhoneInfo
import com.mobile.auth.gatewayauth.model.TokenRet

import java.lang.ref.WeakReference
import java.security.MessageDigest

import org.json.JSONObject

/** 直接调用原生 PhoneNumberAuthHelper 的号码认证模块 */
class LvNumberAuthModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Cached by getHelper, so the prepare and login paths, and the quit and cancel methods, all work
   * on the same helper instance.
   */
  private var authHelper: PhoneNumberAuthHelper? = null

  /**
   * Stored by initSDK only after the SDK setup calls succeed; fetchLoginMaskPhone skips the number
   * lookup while it is blank.
   */
  private var sdkSecret: String = ""
  /**
   * Per-instance guard read by registerAuthActivityTracker, so one module instance never registers
   * the callbacks twice.
   */
  private var authActivityTrackerRegistered = false
  /**
   * Handle to the registered callbacks, kept so invalidate can unregister exactly that object.
   */
  private var authActivityTracker: Application.ActivityLifecycleCallbacks? = null
  /**
   * Every timeout, delayed page quit, toast and UI-state change is posted here, so it runs on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Non-null while a login is in flight. resolveLogin and rejectLogin clear it before settling, so
   * only the first outcome reaches JS.
   */
  private var loginPromise: Promise? = null
  /**
   * Weak reference to the SDK auth page Activity, set by trackAuthPageActivity and cleared when
   * that Activity is destroyed.
   */
  private var loginAuthActivityRef: WeakReference<Activity>? = null
  /**
   * Pending prepare promise. While it is non-null, another prepareLogin call is rejected with
   * E_BUSY. Only finishPrepare clears it.
   */
  private var preparePromise: Promise? = null
  /**
   * Set once by finishPrepare. Every late listener callback and timeout runnable checks it and
   * returns, so one round settles only once.
   */
  private var prepareFinished = false
  /**
   * Becomes true when the environment check returns 600024 or accelerate succeeds. prepareLogin
   * does not reset it; only a failed environment check sets it back to false.
   */
  private var envReady = false
  /**
   * Marks that the environment-check stage is decided, either by a listener callback or by the 5 s
   * timeout; whichever arrives second is ignored.
   */
  private var envCheckHandled = false
  /**
   * Cached across prepare rounds, like preLoginToken. A later failing round reports these values
   * from an earlier round, and getMaskedPhone returns them.
   */
  private var maskedPhone: String? = null
  /**
   * Filled from the accelerate result or from resolvePrepare. It is never cleared.
   */
  private var preLoginToken: String? = null
  /** 运营商协议地址 */
  private var carrierProtocolUrl: String? = null
  /** 预取号返回的运营商名称 */
  private var carrierVendorFromPrepare: String? = null

  /** 登录页协议地址（RN 传入，用于点击协议链接） */
  private var loginUserAgreementUrl: String = ""
  /**
   * Set on each requestLoginToken; read by the 700004 and 700002 click handlers when a protocol
   * link is opened.
   */
  private var loginPrivacyUrl: String = ""
  /** 运营商条款地址 */
  private var loginCarrierTermsUrl: String = ""

  /** 微信登录进行中时忽略授权页的取消 */
  @Volatile
  private var wechatAuthInProgress = false

  /**
   * The newest constructed module replaces moduleInstance, so startWechatAuth and openWebView
   * always target the latest instance.
   */
  init {
    moduleInstance = this
    registerAuthActivityTracker()
  }

  /**
   * The name JS uses to reach this module in NativeModules.
   */
  override fun getName(): String = "LvNumberAuth"

  /** 检查号码认证环境并预取号 */
  @ReactMethod
  fun prepareLogin(promise: Promise) {
    // Only one prepare round at a time. The new caller is rejected and the pending round is left
    // running.
    if (preparePromise != null) {
      promise.reject("E_BUSY", "预取号进行中")
      return
    }
    preparePromise = promise
    // Resets the per-round guards. The cached phone, token and envReady are kept.
    prepareFinished = false
    envCheckHandled = false
    // Turns the SDK's reduce-network-access feature off, after initSDK turned it on.
    enableAuthNetworkAccess()
    // offline and wifi_only settle the round at once with available=false and no SDK call. Any
    // other description falls through to the SDK check.
    when (NetworkEnvironment.describe(reactContext.applicationContext)) {
      "offline" -> {
        finishPrepare(false, null, null, OFFLINE_ERROR)
        return
      }
      "wifi_only" -> {
        // 提前引导开启移动数据；无需断开 Wi-Fi
        finishPrepare(false, null, null, WIFI_ONLY_ERROR)
        return
      }
    }
    val helper = getHelper()
    // This listener receives only the environment-check result. requestLoginToken later installs
    // its own listener on the same helper.
    helper.setAuthListener(
      object : TokenResultListener {
        override fun onTokenSuccess(result: String) {
          // Returns if the timeout already moved the flow to accelerate, or if the round is
          // already settled.
          if (prepareFinished || envCheckHandled) return
          envCheckHandled = true
          clearPrepareTimeout()
          try {
            val ret = TokenRet.fromJson(result)
            // Only code 600024 counts as usable and moves on to accelerate. Any other success code
            // settles the round unavailable, with the raw result as the error.
            if ("600024" == ret.code) {
              envReady = true
              accelerate(helper)
            } else {
              Log.w(TAG, "env check unexpected success: $result")
              finishPrepare(false, null, null, result)
            }
          } catch (e: Exception) {
            Log.w(TAG, "env check parse error", e)
            // A JSON parse failure also settles the round, using the exception message or a
            // default text.
            finishPrepare(false, null, null, e.message ?: "环境检查解析失败")
          }
        }

        override fun onTokenFailed(result: String) {
          if (prepareFinished || envCheckHandled) return
          envCheckHandled = true
          clearPrepareTimeout()
          envReady = false
          // The raw failure JSON string becomes the error field that JS receives.
          finishPrepare(false, null, null, result)
        }
      },
    )
    // Scheduled before the check starts, so a callback can cancel it through clearPrepareTimeout.
    // If the timeout fires first, the flow continues to accelerate instead of failing.
    schedulePrepareTimeout(helper)
    helper.checkEnvAvailable(2)
  }

  /**
   * After ENV_CHECK_TIMEOUT_MS (5000 ms) with no environment callback, marks the stage as decided
   * and tries accelerate anyway.
   */
  private fun schedulePrepareTimeout(helper: PhoneNumberAuthHelper) {
    clearPrepareTimeout()
    prepareTimeoutRunnable = Runnable {
      if (prepareFinished || envCheckHandled) return@Runnable
      envCheckHandled = true
      Log.w(TAG, "prepareLogin timeout, fallback to accelerateLoginPage")
      accelerate(helper)
    }
    // The slot holds only one runnable. Each schedule function clears the previous one first, so
    // stages never have two live timeouts.
    mainHandler.postDelayed(prepareTimeoutRunnable!!, ENV_CHECK_TIMEOUT_MS)
  }

  /**
   * 加速拉起授权页，并缓存脱敏号码与预取 token。
   */
  private fun accelerate(helper: PhoneNumberAuthHelper) {
    // Swaps the environment timeout for the 12000 ms accelerate timeout, which is 2000 ms longer
    // than the 10000 ms passed to the SDK.
    clearPrepareTimeout()
    scheduleAccelerateTimeout()
    helper.accelerateLoginPage(
      10 * 1000,
      object : PreLoginResultListener {
        override fun onTokenSuccess(result: String) {
          if (prepareFinished) return
          // Cancels the accelerate timeout. completePrepareAfterAccelerate may then schedule the
          // mask-fetch timeout.
          clearPrepareTimeout()
          Log.d(TAG, "accelerateLoginPage success")
          captureCarrierFromJson(result)
          // Only non-null parsed values overwrite the cache, so an earlier number or token
          // survives a sparse result.
          parseMaskedPhone(result)?.let { maskedPhone = it }
          parseToken(result)?.let { preLoginToken = it }
          envReady = true
          completePrepareAfterAccelerate()
        }

        override fun onTokenFailed(result: String, error: String?) {
          if (prepareFinished) return
          // Reports the envReady value as available, so after a 600024 check the round resolves
          // available=true with an error text. After an environment timeout, envReady is false
          // unless an earlier round set it.
          finishPrepare(envReady, maskedPhone, preLoginToken, error ?: result)
        }
      },
    )
  }

  private var prepareTimeoutRunnable: Runnable? = null

  /**
   * Removing the runnable from the handler and nulling the slot makes a later clear call a no-op.
   */
  private fun clearPrepareTimeout() {
    prepareTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    prepareTimeoutRunnable = null
  }

  /** accelerateLoginPage 结果里没有号码时补一次 getLoginMaskPhone */
  private fun completePrepareAfterAccelerate() {
    if (prepareFinished) return
    // If accelerate already produced a number, the round finishes here and the number lookup is
    // skipped.
    if (!maskedPhone.isNullOrBlank()) {
      finishPrepare(true, maskedPhone, preLoginToken, null)
      return
    }
    fetchLoginMaskPhone()
  }

  /**
   * Every exit from this step resolves available=true. A lookup failure never downgrades a round
   * that accelerate already approved.
   */
  private fun fetchLoginMaskPhone() {
    if (prepareFinished) return
    if (sdkSecret.isBlank()) {
      finishPrepare(true, maskedPhone, preLoginToken, null)
      return
    }
    clearPrepareTimeout()
    // Replaces the accelerate timeout with a 5000 ms timeout; the same 5000 is passed to the
    // bridge as an Int.
    scheduleMaskFetchTimeout()
    try {
      LvLoginMaskPhoneBridge.fetchLoginMaskPhone(
        reactContext.applicationContext,
        MASK_FETCH_TIMEOUT_MS.toInt(),
        sdkSecret,
        object : OnLoginPhoneListener {
          override fun onGetLoginPhone(loginPhoneInfo: LoginPhoneInfo?) {
            if (prepareFinished) return
            captureCarrierFromLoginPhone(loginPhoneInfo)
            // The number is trimmed and stored only when non-blank, so a blank reply keeps any
            // cached number.
            val number = loginPhoneInfo?.phoneNumber?.trim().orEmpty()
            if (number.isNotBlank()) {
              maskedPhone = number
            }
            finishPrepare(true, maskedPhone, preLoginToken, null)
          }

          override fun onGetFailed(error: String?) {
            if (prepareFinished) return
            // 号码补拉失败不阻断登录页
            finishPrepare(true, maskedPhone, preLoginToken, null)
          }
        },
      )
    } catch (e: Exception) {
      Log.w(TAG, "fetchLoginMaskPhone error", e)
      // A synchronous throw from the bridge is handled like an async failure: the round still
      // finishes as available.
      finishPrepare(true, maskedPhone, preLoginToken, null)
    }
  }

  /**
   * After MASK_FETCH_TIMEOUT_MS, finishes as available with whatever number and token are cached.
   */
  private fun scheduleMaskFetchTimeout() {
    clearPrepareTimeout()
    prepareTimeoutRunnable = Runnable {
      if (prepareFinished) return@Runnable
      Log.w(TAG, "getLoginMaskPhone timeout")
      finishPrepare(true, maskedPhone, preLoginToken, null)
    }
    mainHandler.postDelayed(prepareTimeoutRunnable!!, MASK_FETCH_TIMEOUT_MS)
  }

  @ReactMethod
  fun getMaskedPhone(promise: Promise) {
    // Reads only the cached state without starting any SDK work; null number or token values are
    // put as null.
    val map = Arguments.createMap()
    map.putString("maskedPhone", maskedPhone)
    map.putString("token", preLoginToken)
    map.putBoolean("available", envReady)
    promise.resolve(map)
  }

  @ReactMethod
  fun requestLoginToken(options: ReadableMap, promise: Promise) {
    // The SDK needs a foreground Activity to show the auth page.
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "当前无可用 Activity")
      return
    }
    // A stored promise with a live auth page is a real concurrent login. With no live page it is a
    // leftover that is rejected as a cancel before a new login starts.
    if (loginPromise != null) {
      if (isAuthPageAlive()) {
        promise.reject("E_BUSY", "登录进行中")
        return
      }
      // 授权页已结束但上轮 getLoginToken 未回调，先以用户取消结束旧 promise 再登一次
      Log.w(TAG, "reject stale login promise before opening auth page")
      rejectLogin("E_USER_CANCEL", "用户取消")
    }
    // Missing option keys default to false or an empty string.
    val agreed = if (options.hasKey("agreed")) options.getBoolean("agreed") else false
    val userAgreementUrl =
      if (options.hasKey("userAgreementUrl")) options.getString("userAgreementUrl") ?: "" else ""
    val privacyUrl = if (options.hasKey("privacyUrl")) options.getString("privacyUrl") ?: "" else ""
    val carrierTermsUrl =
      if (options.hasKey("carrierTermsUrl")) options.getString("carrierTermsUrl") ?: "" else ""
    val showWechatLogin = if (options.hasKey("showWechatLogin")) options.getBoolean("showWechatLogin") else false
    loginUserAgreementUrl = userAgreementUrl
    loginPrivacyUrl = privacyUrl
    // Resolved now, from RN's URL and the vendor captured during prepare, and stored for the click
    // handlers.
    loginCarrierTermsUrl =
      CarrierTerms.resolveUrl(null, carrierTermsUrl, carrierVendorFromPrepare)
    // Stored before the UI-thread work, so the catch below and the listener callbacks can settle
    // it.
    loginPromise = promise
    enableAuthNetworkAccess()
    activity.runOnUiThread {
      try {
        // Errors thrown while configuring the page reject the login with E_LOGIN instead of
        // reaching the UI thread's handler.
        requestLoginTokenOnUiThread(activity, agreed, userAgreementUrl, privacyUrl, showWechatLogin)
      } catch (e: Exception) {
        Log.e(TAG, "requestLoginToken error", e)
        rejectLogin("E_LOGIN", e.message ?: "登录失败")
      }
    }
  }

  /**
   * Configures in a fixed order: token listener, page config, switcher, style, click handling and
   * behaviour flags. getLoginToken comes last, so the page opens fully configured.
   */
  private fun requestLoginTokenOnUiThread(
    activity: Activity,
    agreed: Boolean,
    userAgreementUrl: String,
    privacyUrl: String,
    showWechatLogin: Boolean,
  ) {
    val helper = getHelper()
    // Replaces the prepare listener, so only login results are handled from here on.
    helper.setAuthListener(createLoginTokenListener(helper))
    AuthPageConfigurator.configure(
      helper,
      activity,
      userAgreementUrl,
      privacyUrl,
      loginCarrierTermsUrl,
      carrierProtocolUrl,
      agreed,
      carrierVendorFromPrepare,
    )
    AuthPageSwitcher.bind(helper, activity) {
      // 切换到短信登录：结束本次登录并关闭授权页
      rejectLogin("E_SWITCH_SMS", "更换登录方式")
      quitLoginPageSmoothly(helper, 50)
    }
    AuthPageUi.prepare()
    AuthPageUi.applyStyle(helper, activity, showWechatLogin, 128)
    // Every branch that closes the page settles the promise first. When the page is then
    // destroyed, onActivityDestroyed finds no promise and does not overwrite the outcome with a
    // cancel.
    helper.setUIClickListener { code, context, jsonObj ->
      when (code) {
        "700000", "700010", "700011" -> {
          // Codes 700000, 700010 and 700011 all end as E_USER_CANCEL and close the page after 50
          // ms.
          rejectLogin("E_USER_CANCEL", "用户取消")
          quitLoginPageSmoothly(helper, 50)
        }
        "700001" -> {
          rejectLogin("E_SWITCH_SMS", "更换登录方式")
          quitLoginPageSmoothly(helper, 50)
        }
        "700004" -> {
          openProtocolFromAuthPage(
            context,
            jsonObj,
            activity,
            loginUserAgreementUrl,
            loginPrivacyUrl,
            loginCarrierTermsUrl,
          )
        }
        "700002" -> {
          // When isChecked is true nothing happens here. A missing, blank or unparseable JSON
          // counts as unchecked and shows the protocol list.
          if (parseIsChecked(jsonObj)) return@setUIClickListener
          // Prefers the tracked auth page as host, then the click context if it is an unfinished
          // Activity, then the launching activity.
          val host = resolveAuthPageActivity(activity, context)
          val vendor = CarrierTerms.resolveVendorName(helper, carrierVendorFromPrepare, activity)
          val carrierTitle = CarrierTerms.buildTitle(vendor)
          val carrierUrl = CarrierTerms.resolveUrl(carrierProtocolUrl, loginCarrierTermsUrl, vendor)
          // 未勾选协议时由宿主展示协议
          AuthProtocolNavigator.showProtocols(
            host,
            helper,
            loginUserAgreementUrl,
            loginPrivacyUrl,
            carrierTitle,
            carrierUrl,
          ) { title, url ->
            // 点击协议链接：结束本次登录，交 RN 用 WebView 打开并关闭授权页
            rejectLogin("E_PROTOCOL_OPEN", title)
            openWebView(title, url)
            quitLoginPageSmoothly(helper, 50)
          }
        }
      }
    }
    helper.userControlAuthPageCancel()
    helper.closeAuthPageReturnBack(false)
    helper.setAuthPageUseDayLight(true)
    helper.expandAuthPageCheckedScope(true)
    if (agreed) {
      // Pre-checks the box only when RN says the user already agreed.
      helper.setProtocolChecked(true)
    }
    helper.getLoginToken(activity, 8000)
  }

  /**
   * 600001 only emits the page-presented event. 600000 resolves with the token and then closes the
   * page. Other success codes are logged only, and the promise stays pending.
   */
  private fun createLoginTokenListener(helper: PhoneNumberAuthHelper): TokenResultListener =
    object : TokenResultListener {
      override fun onTokenSuccess(result: String) {
        try {
          val ret = TokenRet.fromJson(result)
          when (ret.code) {
            // 授权页拉起成功
            "600001" -> emitAuthPagePresented()
            "600000" -> {
              helper.hideLoginLoading()
              resolveLogin(ret.token)
              helper.quitLoginPage()
            }
            else ->
              Log.w(TAG, "login unexpected success code: $result")
          }
        } catch (e: Exception) {
          // A result that cannot be parsed as TokenRet rejects with E_PARSE.
          rejectLogin("E_PARSE", e.message ?: "解析失败")
        }
      }

      // Loading is hidden first on every failure. 700000 is a cancel unless WeChat auth is in
      // progress; in that case the promise stays pending and the page stays open. Every other
      // failure, including non-JSON text, rejects with E_TOKEN and the raw result.
      override fun onTokenFailed(result: String) {
        helper.hideLoginLoading()
        try {
          val ret = TokenRet.fromJson(result)
          if ("700000" == ret.code) {
            if (wechatAuthInProgress) {
              // 微信登录进行中，不把取消回调当作用户取消
              Log.d(TAG, "ignore user cancel during wechat auth")
              return
            }
            rejectLogin("E_USER_CANCEL", "用户取消")
            helper.quitLoginPage()
            return
          }
        } catch (_: Exception) {
          // 非标准错误 JSON，按 E_TOKEN 透传
        }
        rejectLogin("E_TOKEN", result)
      }
    }

  /**
   * A null or blank token rejects with E_EMPTY_TOKEN instead of resolving an empty result.
   */
  private fun resolveLogin(token: String?) {
    val promise = loginPromise ?: return
    loginPromise = null
    if (token.isNullOrBlank()) {
      promise.reject("E_EMPTY_TOKEN", "未获取到登录 token")
      return
    }
    val map = Arguments.createMap()
    map.putString("token", token)
    promise.resolve(map)
  }

  /**
   * ProtocolLinkParser picks the title and URL from the click JSON. The login is rejected with
   * E_PROTOCOL_OPEN, using the title as the message, before the page closes, so the destroy
   * callback cannot turn it into a cancel.
   */
  private fun openProtocolFromAuthPage(
    @Suppress("UNUSED_PARAMETER") ctx: Any,
    json: String?,
    activity: Activity,
    userAgreementUrl: String,
    privacyUrl: String,
    carrierTermsUrl: String,
  ) {
    val helper = getHelper()
    val carrierTitle = resolveCarrierTermsTitle(helper)
    val (title, url) = ProtocolLinkParser.parse(
      json,
      userAgreementUrl,
      privacyUrl,
      carrierTermsUrl,
      carrierTitle,
      carrierProtocolUrl,
    )
    rejectLogin("E_PROTOCOL_OPEN", title)
    openWebView(title, url)
    quitLoginPageSmoothly(helper, delayMs = 50)
  }

  private fun rejectLogin(code: String, message: String) {
    // A no-op when nothing is pending. This makes the many rejectLogin call sites safe to repeat.
    val promise = loginPromise ?: return
    loginPromise = null
    promise.reject(code, message)
  }

  /** 关闭授权页并使用淡入淡出过渡 */
  private fun quitLoginPageSmoothly(helper: PhoneNumberAuthHelper, delayMs: Long = 0L) {
    // The page is looked up before quitLoginPage runs, which finishes it, and the transition is set
    // right after. Exceptions from the quit and the transition are swallowed.
    fun doQuit() {
      val page = resolveAuthPageHostInstance()
      try {
        helper.quitLoginPage()
      } catch (_: Exception) {
      }
      if (page != null) {
        try {
          page.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (_: Exception) {
        }
      }
    }
    // A zero or negative delay is still posted, so the quit always runs later on the main thread,
    // never inline.
    if (delayMs <= 0L) {
      mainHandler.post { doQuit() }
    } else {
      mainHandler.postDelayed({ doQuit() }, delayMs)
    }
  }

  /**
   * Lookup order: the tracked auth page, then ctx if it is an unfinished Activity, else fallback.
   * The result is never null.
   */
  private fun resolveAuthPageActivity(fallback: Activity, ctx: Any?): Activity {
    loginAuthActivityRef?.get()?.takeIf { !it.isFinishing }?.let { return it }
    (ctx as? Activity)?.takeIf { !it.isFinishing }?.let { return it }
    return fallback
  }

  /**
   * 返回仍未结束的授权页 Activity，没有则为 null。
   */
  private fun resolveAuthPageHostInstance(): Activity? {
    loginAuthActivityRef?.get()?.takeIf { !it.isFinishing }?.let { return it }
    return null
  }

  private fun toast(message: String) {
    // Blank messages are dropped. A live auth page gets the in-page toast; otherwise a system
    // toast is shown on the application context.
    if (message.isBlank()) return
    mainHandler.post {
      val host = loginAuthActivityRef?.get()
      if (host != null && !host.isFinishing) {
        AuthToast.show(host, message)
      } else {
        Toast.makeText(reactContext.applicationContext, message, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Matches by substring of the runtime class name. Each create, start and resume refreshes the
   * weak reference to the newest matching Activity.
   */
  private fun trackAuthPageActivity(activity: Activity) {
    val className = activity::class.java.name
    if (className.contains("LoginAuthActivity")) {
      loginAuthActivityRef = WeakReference(activity)
      AuthPageConfigurator.onTracked(activity)
    }
  }

  /**
   * Takes the first non-blank value in key order; optString gives "" for missing keys, so absent
   * keys are skipped. For example, {"vendor":"","operator":"X"} sets the vendor to X. Bad JSON
   * leaves both fields unchanged.
   */
  private fun captureCarrierFromJson(raw: String?) {
    if (raw.isNullOrBlank()) return
    try {
      val json = JSONObject(raw)
      sequenceOf("protocolUrl", "operatorUrl")
        .map { json.optString(it) }
        .firstOrNull { it.isNotBlank() }
        ?.let { carrierProtocolUrl = it }
      sequenceOf("vendor", "operator", "carrierName", "carrier")
        .map { json.optString(it) }
        .firstOrNull { it.isNotBlank() }
        ?.let { carrierVendorFromPrepare = it }
    } catch (_: Exception) {
    }
  }

  private fun captureCarrierFromLoginPhone(info: LoginPhoneInfo?) {
    // Trimmed values are stored only when non-blank, so they never erase values captured from the
    // accelerate JSON.
    info?.protocolUrl?.trim()?.takeIf { it.isNotBlank() }?.let { carrierProtocolUrl = it }
    info?.vendor?.trim()?.takeIf { it.isNotBlank() }?.let { carrierVendorFromPrepare = it }
  }

  /**
   * Returns false for null, blank or invalid JSON and for a missing key.
   */
  private fun parseIsChecked(json: String?): Boolean {
    if (json.isNullOrBlank()) return false
    return try {
      JSONObject(json).optBoolean("isChecked", false)
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Returns the first non-blank of number, maskPhone, maskedPhone and securityPhone, in that
   * order. For example, {"number":"","maskPhone":"138****0000"} gives 138****0000. Returns null
   * when none is set or the JSON is invalid.
   */
  private fun parseMaskedPhone(raw: String): String? {
    if (raw.isBlank()) return null
    return try {
      val json = JSONObject(raw)
      sequenceOf("number", "maskPhone", "maskedPhone", "securityPhone")
        .map { json.optString(it) }
        .firstOrNull { it.isNotBlank() }
    } catch (_: Exception) {
      null
    }
  }

  private fun parseToken(raw: String): String? {
    if (raw.isBlank()) return null
    return try {
      // A blank or missing token gives null, so the caller keeps its cached token.
      JSONObject(raw).optString("token").takeIf { it.isNotBlank() }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Created once from the application Context cast to Application, with a null listener; listeners
   * are set later per flow.
   */
  private fun getHelper(): PhoneNumberAuthHelper {
    val existing = authHelper
    if (existing != null) return existing
    val helper = PhoneNumberAuthHelper.getInstance(
      reactContext.applicationContext as Application,
      null,
    )
    authHelper = helper
    return helper
  }

  @ReactMethod
  fun initSDK(secret: String, promise: Promise) {
    // A blank secret is rejected before any SDK call, so sdkSecret never holds a blank value set
    // here.
    if (secret.isBlank()) {
      promise.reject("E_NO_SECRET", "未配置号码认证密钥 EXPO_PUBLIC_NUMBER_AUTH_SECRET_ANDROID")
      return
    }
    try {
      val helper = getHelper()
      // Turns reduce-network-access on at init. prepareLogin and requestLoginToken turn it off
      // again through enableAuthNetworkAccess.
      FeatureManager.getInstance().put("enableReduceNetworkAccess", "true")
      helper.getReporter().setLoggerEnable(false)
      // Stored before setAuthSDKInfo. If that call throws, the promise is rejected, but the secret
      // stays stored.
      sdkSecret = secret
      helper.setAuthSDKInfo(secret)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_INIT", e.message, e)
    }
  }

  /** 关闭 SDK 的「减少网络接入」 */
  private fun enableAuthNetworkAccess() {
    // The same FeatureManager key as in initSDK, set to false.
    FeatureManager.getInstance().put("enableReduceNetworkAccess", "false")
  }

  private fun finishPrepare(available: Boolean, mask: String?, token: String?, error: String?) {
    // The flag is set even when no promise is pending, so late callbacks of this round still stop.
    if (prepareFinished) return
    prepareFinished = true
    clearPrepareTimeout()
    // The only place preparePromise is cleared, so E_BUSY lasts until a round settles here.
    val promise = preparePromise ?: return
    preparePromise = null
    resolvePrepare(promise, available, mask, token, error)
  }

  /**
   * Always resolves, never rejects. Failures reach JS as available=false or as an error field.
   * Non-blank values are also written back to the cache.
   */
  private fun resolvePrepare(
    promise: Promise,
    available: Boolean,
    mask: String?,
    token: String?,
    error: String?,
  ) {
    val map = Arguments.createMap()
    map.putBoolean("available", available)
    if (!mask.isNullOrBlank()) {
      map.putString("maskedPhone", mask)
      maskedPhone = mask
    }
    if (!token.isNullOrBlank()) {
      map.putString("token", token)
      preLoginToken = token
    }
    if (!error.isNullOrBlank()) {
      map.putString("error", error)
    }
    promise.resolve(map)
  }

  @ReactMethod
  fun setMoreLoginVisible(visible: Boolean, promise: Promise) {
    // Resolves only after the UI change has run on the main thread.
    mainHandler.post {
      AuthPageUi.setMoreLoginVisible(visible)
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun showAuthPageToast(message: String, promise: Promise) {
    // Resolves false, instead of rejecting, when no unfinished auth page is tracked.
    mainHandler.post {
      val host = loginAuthActivityRef?.get()
      if (host != null && !host.isFinishing) {
        AuthToast.show(host, message)
        promise.resolve(true)
      } else {
        promise.resolve(false)
      }
    }
  }

  /**
   * 把仍存在的授权页重新带到前台。
   */
  @ReactMethod
  fun resumeAuthPage(promise: Promise) {
    // Relaunches the page's own class with SINGLE_TOP and REORDER_TO_FRONT. Android then brings
    // the existing instance forward instead of stacking a new one. Resolves false when no live
    // page is tracked.
    mainHandler.post {
      try {
        val host = loginAuthActivityRef?.get()
        if (host == null || host.isFinishing) {
          promise.resolve(false)
          return@post
        }
        val intent = Intent(host, host.javaClass).apply {
          addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        host.startActivity(intent)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("E_RESUME_AUTH", error.message, error)
      }
    }
  }

  /** 结束微信登录流程 */
  @ReactMethod
  fun finishWechatAuthFromAuthPage(promise: Promise) {
    // Clearing the flag makes a later 700000 failure or page destroy count as a user cancel again.
    wechatAuthInProgress = false
    promise.resolve(true)
  }

  /** 通知 RN 重置微信登录状态 */
  private fun emitWechatReset() {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_WECHAT_RESET, null)
  }

  private fun emitMoreLogin(method: String) {
    // Blank methods are dropped; startWechatAuth passes only "wechat".
    if (method.isBlank()) return
    val payload = Arguments.createMap()
    payload.putString("method", method)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_MORE_LOGIN, payload)
  }

  /** 授权页拉起成功（600001）时通知 RN */
  private fun emitAuthPagePresented() {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_PAGE_PRESENTED, null)
  }

  private fun emitOpenWebView(title: String, url: String) {
    // A blank URL emits nothing. A blank title is replaced with a default label.
    if (url.isBlank()) return
    val payload = Arguments.createMap()
    payload.putString("title", title.ifBlank { "详情" })
    payload.putString("url", url)
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT_OPEN_WEBVIEW, payload)
  }

  /**
   * Resolves the vendor with the application context, unlike the 700002 handler, which passes the
   * Activity.
   */
  private fun resolveCarrierTermsTitle(helper: PhoneNumberAuthHelper): String {
    val vendor = CarrierTerms.resolveVendorName(
      helper,
      carrierVendorFromPrepare,
      reactContext.applicationContext,
    )
    return CarrierTerms.buildTitle(vendor)
  }

  /** 关闭本机一键登录授权页 */
  @ReactMethod
  fun quitLoginPage(animated: Boolean, promise: Promise) {
    try {
      // Before any helper exists this does nothing but still resolves true. It does not settle
      // loginPromise; the destroy callback may later reject it as a cancel.
      authHelper?.let { helper ->
        if (animated) {
          quitLoginPageSmoothly(helper, 0L)
        } else {
          helper.quitLoginPage()
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_QUIT", e.message, e)
    }
  }

  /** 取消进行中的登录并关闭授权页 */
  @ReactMethod
  fun cancelLogin(animated: Boolean, promise: Promise) {
    try {
      // Rejects before quitting, so the later destroy callback finds no promise.
      if (loginPromise != null) {
        rejectLogin("E_USER_CANCEL", "用户取消")
      }
      authHelper?.let { helper ->
        if (animated) {
          quitLoginPageSmoothly(helper, 0L)
        } else {
          helper.quitLoginPage()
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_QUIT", e.message, e)
    }
  }

  /** 返回包名与签名 MD5 */
  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    val context = reactContext.applicationContext
    val map = Arguments.createMap()
    map.putString("packageName", context.packageName)
    map.putString("signatureMd5", readSignatureMd5(context.packageName))
    promise.resolve(map)
  }

  /**
   * API 28+ reads the signing certificates; older versions use the deprecated signatures field.
   * The first signer is hashed with MD5 as uppercase hex, two digits per byte (0x0A gives "0A").
   * No signer, or any exception, gives "".
   */
  private fun readSignatureMd5(packageName: String): String {
    return try {
      val packageManager = reactContext.packageManager
      val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        packageManager.getPackageInfo(packageName, flags).signingInfo?.apkContentsSigners
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
      }
      val signature = signatures?.firstOrNull() ?: return ""
      val bytes = signature.toByteArray()
      val digest = MessageDigest.getInstance("MD5").digest(bytes)
      digest.joinToString("") { "%02X".format(it) }
    } catch (error: Exception) {
      Log.w(TAG, "readSignatureMd5 failed", error)
      ""
    }
  }

  /**
   * After ACCELERATE_TIMEOUT_MS, settles with envReady, the cached values and a timeout message.
   */
  private fun scheduleAccelerateTimeout() {
    clearPrepareTimeout()
    prepareTimeoutRunnable = Runnable {
      if (prepareFinished) return@Runnable
      Log.w(TAG, "accelerateLoginPage timeout")
      finishPrepare(envReady, maskedPhone, preLoginToken, "预取号超时")
    }
    mainHandler.postDelayed(prepareTimeoutRunnable!!, ACCELERATE_TIMEOUT_MS)
  }

  private fun registerAuthActivityTracker() {
    // The flag is per instance, so each new module instance registers its own callbacks, and
    // invalidate unregisters them.
    if (authActivityTrackerRegistered) return
    authActivityTrackerRegistered = true
    (reactContext.applicationContext as Application).registerActivityLifecycleCallbacks(
      object : Application.ActivityLifecycleCallbacks {
        // Create, start and resume all track the Activity, so the reference also follows a page
        // brought back to the front.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
          trackAuthPageActivity(activity)
        }

        override fun onActivityStarted(activity: Activity) {
          trackAuthPageActivity(activity)
        }

        override fun onActivityResumed(activity: Activity) {
          trackAuthPageActivity(activity)
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        // Reacts only to the tracked auth page. A destroy with a pending login and no WeChat auth
        // in progress ends that login as a user cancel.
        override fun onActivityDestroyed(activity: Activity) {
          if (loginAuthActivityRef?.get() === activity) {
            loginAuthActivityRef = null
            if (loginPromise != null && !wechatAuthInProgress) {
              rejectLogin("E_USER_CANCEL", "用户取消")
            }
          }
        }
      }.also { authActivityTracker = it },
    )
  }

  /**
   * Unregisters only the callbacks this instance registered; moduleInstance is not reset here.
   */
  override fun invalidate() {
    super.invalidate()
    authActivityTracker?.let {
      (reactContext.applicationContext as Application).unregisterActivityLifecycleCallbacks(it)
    }
    authActivityTracker = null
  }

  /** 授权页 Activity 是否仍存在且未结束 */
  private fun isAuthPageAlive(): Boolean {
    val hostActivity = loginAuthActivityRef?.get() ?: return false
    return !hostActivity.isFinishing
  }

  /** 获取当前网络环境 */
  @ReactMethod
  fun getNetworkEnvironment(promise: Promise) {
    // Resolves "unknown" instead of rejecting when the description throws.
    try {
      promise.resolve(NetworkEnvironment.describe(reactContext.applicationContext))
    } catch (error: Exception) {
      promise.resolve("unknown")
    }
  }

  companion object {
    /**
     * Stage limits for prepareLogin: 5 s for the environment check, 12 s for accelerate, 5 s for
     * the number lookup.
     */
    private const val ENV_CHECK_TIMEOUT_MS = 5_000L
    private const val ACCELERATE_TIMEOUT_MS = 12_000L
    private const val MASK_FETCH_TIMEOUT_MS = 5_000L
    private const val TAG = "LvNumberAuth"
    private const val EVENT_WECHAT_RESET = "NumberAuthWechatReset"
    private const val EVENT_MORE_LOGIN = "NumberAuthMoreLogin"
    private const val EVENT_OPEN_WEBVIEW = "NumberAuthOpenWebView"
    private const val EVENT_PAGE_PRESENTED = "NumberAuthPagePresented"
    private const val OFFLINE_ERROR = "网络不可用，请检查网络连接"
    private const val WIFI_ONLY_ERROR = "请开启移动数据后重试（Wi-Fi 可与移动数据同时开启，无需关闭 Wi-Fi）"

    @Volatile
    private var moduleInstance: LvNumberAuthModule? = null

    /** 开始微信登录：通知 RN 重置，再发出微信登录事件 */
    fun startWechatAuth() {
      // Does nothing before any module exists. The flag is set before the reset event is sent.
      val module = moduleInstance ?: return
      module.wechatAuthInProgress = true
      module.emitWechatReset()
      // The reset event is emitted inline, and the more-login event is posted to the main looper,
      // so its emit call runs after the reset emit has returned.
      module.mainHandler.post { module.emitMoreLogin("wechat") }
    }

    /** 通知 RN 用 WebView 打开协议 */
    fun openWebView(title: String, url: String) {
      // Silently ignored when no module instance exists.
      moduleInstance?.emitOpenWebView(title, url)
    }
  }
}
