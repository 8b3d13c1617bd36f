// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

import android.view.View

/** A view of the app's own that the auth page shows below its controls. */
class AuthRegisterViewConfig private constructor(internal val view: View) {
  class Builder {
    private var view: View? = null

    fun setView(view: View) = apply { this.view = view }

    fun build() = AuthRegisterViewConfig(requireNotNull(view) { "setView first" })
  }
}
