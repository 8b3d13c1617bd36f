// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

/** How the auth page looks: its privacy links, in order, and the checkbox's first state. */
class AuthUIConfig private constructor(
  internal val privacies: List<Pair<String, String>>,
  internal val privacyState: Boolean,
) {
  class Builder {
    private val privacies = arrayOfNulls<Pair<String, String>>(3)
    private var privacyState = false

    fun setAppPrivacyOne(name: String, url: String) = apply { privacies[0] = name to url }

    fun setAppPrivacyTwo(name: String, url: String) = apply { privacies[1] = name to url }

    fun setAppPrivacyThree(name: String, url: String) = apply { privacies[2] = name to url }

    fun setPrivacyState(checked: Boolean) = apply { privacyState = checked }

    fun create() = AuthUIConfig(privacies.filterNotNull(), privacyState)
  }
}
