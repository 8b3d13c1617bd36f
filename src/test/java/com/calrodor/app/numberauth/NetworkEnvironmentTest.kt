/*
 * Steps the phone through each kind of network and checks the label NetworkEnvironment gives it.
 */
package com.calrodor.app.numberauth

import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkEnvironmentTest : ModuleHost() {
  @Test
  fun describesEachKindOfNetwork() {
    phone(transport = null)
    assertEquals("offline", NetworkEnvironment.describe(app))
    // On Wi-Fi, only the data switch decides the label: off gives wifi_only, and the default on
    // gives wifi_cellular.
    phone(dataEnabled = false, transport = NetworkCapabilities.TRANSPORT_WIFI)
    assertEquals("wifi_only", NetworkEnvironment.describe(app))
    phone(transport = NetworkCapabilities.TRANSPORT_WIFI)
    assertEquals("wifi_cellular", NetworkEnvironment.describe(app))
    phone(transport = NetworkCapabilities.TRANSPORT_CELLULAR)
    assertEquals("cellular", NetworkEnvironment.describe(app))
    // Ethernet is neither Wi-Fi nor cellular, so it is labelled other.
    phone(transport = NetworkCapabilities.TRANSPORT_ETHERNET)
    assertEquals("other", NetworkEnvironment.describe(app))
  }
}
