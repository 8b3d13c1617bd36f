// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

/** A map held on the JVM side, backed by a HashMap. */
class JavaOnlyMap : WritableMap {
  private val values = HashMap<String, Any?>()

  override fun hasKey(name: String): Boolean = values.containsKey(name)

  override fun getBoolean(name: String): Boolean = values[name] as Boolean

  override fun getString(name: String): String? = values[name] as String?

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  /**
   * Unlike React Native's JavaOnlyMap, which compares backing maps in equals and hashCode, this
   * stub keeps identity equality, so two maps with equal entries are not equal.
   */
  override fun toString(): String = values.toString()
}
