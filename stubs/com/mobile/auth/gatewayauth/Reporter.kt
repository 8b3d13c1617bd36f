// Stand-in for the carrier one-tap-login SDK: only the members that this project calls.
package com.mobile.auth.gatewayauth

/** The SDK's own logging; the stand-in logs nothing. */
class Reporter {
  /**
   * Empty, so nothing turns on; the real SDK's reporter switches its log output.
   */
  fun setLoggerEnable(enable: Boolean) {}
}
