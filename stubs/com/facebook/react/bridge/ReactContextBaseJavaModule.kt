// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

/** Base of a native module over the app's React context. */
abstract class ReactContextBaseJavaModule(
  @Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext,
) : NativeModule
