// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val jsModules = HashMap<Class<*>, JavaScriptModule>()

  /** The Activity last handed to onHostResume, or null before it. */
  var currentActivity: Activity? = null
    private set

  /**
   * Only records the activity here, and holds it strongly; React Native's ReactContext keeps a
   * weak reference and also notifies its lifecycle listeners.
   */
  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  /** Stand-in setter: the host registers the JS-side object that answers for cls. */
  fun <T : JavaScriptModule> setJSModule(cls: Class<T>, module: T) {
    jsModules[cls] = module
  }

  fun <T : JavaScriptModule> getJSModule(cls: Class<T>): T =
    cls.cast(jsModules[cls] ?: throw IllegalStateException("No JS module registered for ${cls.name}"))
}
