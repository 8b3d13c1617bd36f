// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

interface NativeModule {
  /** The name under which JavaScript finds the module. */
  fun getName(): String

  /** Called by the host when the React context that holds the module is torn down. */
  fun invalidate() {}
}
