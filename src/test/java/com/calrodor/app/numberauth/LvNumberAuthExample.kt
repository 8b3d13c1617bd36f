/*
 * Walks through the host's side of a one-tap sign-in in order, printing each promise result and
 * event instead of asserting. It fakes a phone with a SIM and cellular data, and creates the
 * module through LvNumberAuthPackage in a React context that has a current activity and an event
 * emitter. It then runs initSDK, prepareLogin and requestLoginToken, opens the activity the SDK
 * started, and presses its first button.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.mobile.auth.gatewayauth.LoginAuthActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The host's part, as the app does it: run with `mvn -q test -Dtest=LvNumberAuthExample`. */
@RunWith(RobolectricTestRunner::class)
class LvNumberAuthExample {
  @Test
  fun signIn() {
    val app = RuntimeEnvironment.getApplication()
    // The phone: a ready SIM of operator 46000 with a number, mobile data on, a cellular network.
    shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
      setSimState(TelephonyManager.SIM_STATE_READY)
      setSimOperator("46000")
      // Data has to be on. LvNumberAuthModuleTest shows that prepareLogin reports an error when
      // offline, or on Wi-Fi with data off.
      setDataEnabled(true)
      setLine1Number("13812345678")
    }
    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val cellular = ShadowNetworkCapabilities.newInstance()
    shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
    // The capabilities are attached to whichever network is active, so NetworkEnvironment reports
    // cellular.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, cellular)

    // The host: a React context with a current Activity and a device-event emitter.
    val reactContext = ReactApplicationContext(app)
    // Without a current activity, requestLoginToken rejects with E_NO_ACTIVITY.
    reactContext.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    // Every event the module sends to JS goes through this emitter and is printed here.
    reactContext.setJSModule(
      DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
      object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = println("event $eventName ${data ?: ""}")
      },
    )
    val module = LvNumberAuthPackage().createNativeModules(reactContext).single() as LvNumberAuthModule

    // initSDK must come first; before it, prepareLogin resolves with an SDK error in its map.
    module.initSDK("example-secret", printing("initSDK"))
    module.prepareLogin(printing("prepareLogin"))
    // Runs what the module posted to the main looper, so each result prints before the next step.
    shadowOf(Looper.getMainLooper()).idle()
    // agreed=true presets the agreement box, so the login button yields a token instead of opening
    // the protocol dialog.
    module.requestLoginToken(JavaOnlyMap().apply { putBoolean("agreed", true) }, printing("requestLoginToken"))
    shadowOf(Looper.getMainLooper()).idle()

    // The SDK asked for its auth page: open it and tap its login button.
    val started = shadowOf(app).nextStartedActivity
    val page = Robolectric.buildActivity(LoginAuthActivity::class.java, started).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    // The first Button found depth-first is taken as the login button; if there is none, nothing
    // is clicked.
    findButton(page.window.decorView)?.performClick()
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Depth-first search that returns the first Button, or null.
   */
  private fun findButton(view: View): Button? = when (view) {
    is Button -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findButton(view.getChildAt(it)) }
    else -> null
  }

  /**
   * Prints the outcome; the three-argument reject drops the throwable.
   */
  private fun printing(method: String) = object : Promise {
    override fun resolve(value: Any?) = println("$method resolved: $value")

    override fun reject(code: String, message: String?) = println("$method rejected: $code $message")

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }
}
