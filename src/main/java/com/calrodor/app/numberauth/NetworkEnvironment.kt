/*
 * Labels the active network by its transport.
 */
package com.calrodor.app.numberauth

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/** 当前网络环境：offline、wifi_only、wifi_cellular、cellular 或 other */
object NetworkEnvironment {
  fun describe(context: Context): String {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
      ?: return "offline"
    return when {
      // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports is reported as
      // Wi-Fi. The variant then depends only on the mobile-data switch, not on whether a cellular
      // network is up.
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
        val dataEnabled = (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).isDataEnabled
        if (dataEnabled) "wifi_cellular" else "wifi_only"
      }
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
      else -> "other"
    }
  }
}
