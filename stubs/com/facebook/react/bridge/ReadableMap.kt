// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getBoolean(name: String): Boolean

  fun getString(name: String): String?
}
