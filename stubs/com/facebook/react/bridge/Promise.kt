// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

/** The JS-side promise of a @ReactMethod. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
