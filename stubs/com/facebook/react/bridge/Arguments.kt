// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

object Arguments {
  /**
   * createMap gives a JavaOnlyMap in this stub, unlike React Native, where it returns a
   * WritableNativeMap.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
