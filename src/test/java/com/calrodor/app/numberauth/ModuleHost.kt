/*
 * Shared Robolectric fixture for the module tests. Before each test it sets up the phone, builds a
 * React context with a current activity and an emitter that records every event, and creates the
 * module through LvNumberAuthPackage. call wraps a promise method and then idles the main looper,
 * so results the module posts land before assertions. openPage chains the setup calls and builds
 * the activity the SDK started, and view and tap find views on that page by their text.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mobile.auth.gatewayauth.LoginAuthActivity
import java.time.Duration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The JS side of a promise: what the module settled it with. */
class JsPromise : Promise {
  /**
   * Only the latest resolve or reject is kept. A promise that never settled keeps all three null,
   * and tests read that as still pending.
   */
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    this.message = message
  }

  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  /**
   * Fails unless value is a JavaOnlyMap, including when the promise was rejected or has not
   * settled.
   */
  fun map() = value as JavaOnlyMap
}

/** The host as the app makes it: the module from LvNumberAuthPackage, a phone, and the JS side. */
@RunWith(RobolectricTestRunner::class)
abstract class ModuleHost {
  protected val app = RuntimeEnvironment.getApplication()
  /**
   * Grows over the whole test, so last() is the most recent event.
   */
  protected val events = mutableListOf<Pair<String, Any?>>()
  protected lateinit var context: ReactApplicationContext
  protected lateinit var module: LvNumberAuthModule
  /**
   * Set by openPage and read by closePage; calling closePage first throws, because the property is
   * still uninitialised.
   */
  private lateinit var pageController: ActivityController<LoginAuthActivity>

  @Before
  fun startHost() {
    phone()
    context = ReactApplicationContext(app)
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    context.setJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
          events += eventName to data
        }
      },
    )
    module = LvNumberAuthPackage().createNativeModules(context).single() as LvNumberAuthModule
  }

  /** Sets the phone on Robolectric's shadows; a null transport means no active network. */
  protected fun phone(
    simState: Int = TelephonyManager.SIM_STATE_READY,
    dataEnabled: Boolean = true,
    transport: Int? = NetworkCapabilities.TRANSPORT_CELLULAR,
  ) {
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
      setSimState(simState)
      // Every call rewrites all SIM values, so an override not passed again returns to its
      // default.
      setSimOperator("46000")
      setDataEnabled(dataEnabled)
      setLine1Number("13812345678")
    }
    val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    connectivity.setDefaultNetworkActive(transport != null)
    if (transport != null) {
      val capabilities = ShadowNetworkCapabilities.newInstance()
      shadowOf(capabilities).addTransportType(transport)
      // Attaches the new capabilities to the currently active network.
      connectivity.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork, capabilities)
    }
  }

  /** Runs what the main looper holds for the next [ms] milliseconds. */
  protected fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Idles 100 ms after the call, so work posted within that time has settled the promise before
   * the test reads it.
   */
  protected fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also {
    method(it)
    idle()
  }

  /** initSDK, prepareLogin and requestLoginToken, then the auth page that the SDK started. */
  protected fun openPage(vararg options: Pair<String, Boolean>): Pair<JsPromise, LoginAuthActivity> {
    // Every call repeats initSDK and prepareLogin and passes the same app.example URLs; options
    // only add boolean flags such as agreed or showWechatLogin.
    call { module.initSDK("secret", it) }
    call { module.prepareLogin(it) }
    val map = JavaOnlyMap()
    options.forEach { (key, value) -> map.putBoolean(key, value) }
    map.putString("userAgreementUrl", "https://app.example/user")
    map.putString("privacyUrl", "https://app.example/privacy")
    val login = call { module.requestLoginToken(map, it) }
    pageController = Robolectric.buildActivity(LoginAuthActivity::class.java, shadowOf(app).nextStartedActivity)
    idle()
    // setup drives the page to resumed and visible, and the extra idle runs what the page posted
    // before it is returned.
    return login to pageController.setup().get().also { idle() }
  }

  /** Closes the last auth page as the system does once it has finished. */
  protected fun closePage() {
    // Under Robolectric, finish only marks the page as finishing, so pause, stop and destroy are
    // driven by hand.
    pageController.pause().stop().destroy()
    idle()
  }

  /** The view on the page that shows [text]. */
  protected fun LoginAuthActivity.view(text: String): View {
    // Depth-first search. It matches a TextView whose text equals text exactly, and Buttons match
    // too because they are TextViews.
    fun find(view: View): View? = when {
      view is TextView && view.text == text -> view
      view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
      else -> null
    }
    // Throws NullPointerException when no view shows the text.
    return find(window.decorView)!!
  }

  protected fun LoginAuthActivity.tap(text: String) {
    // Idles after the click, so work the click handler posts runs before the test continues.
    view(text).performClick()
    idle()
  }

  protected fun eventNames() = events.map { it.first }
}
