// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth.manager

/** The SDK's feature switches; the stand-in has none that change its answers. */
class FeatureManager private constructor() {
  fun put(key: String, value: String) {}

  companion object {
    private val instance = FeatureManager()

    @JvmStatic
    fun getInstance(): FeatureManager = instance
  }
}
