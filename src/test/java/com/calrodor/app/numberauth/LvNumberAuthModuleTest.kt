/*
 * Tests the module's bridge methods other than the auth page: registration, SDK setup, prefetching
 * the masked number, busy handling, diagnostics and network labels. Each test uses ModuleHost's
 * default phone unless it calls phone() again.
 */
package com.calrodor.app.numberauth

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LvNumberAuthModuleTest : ModuleHost() {
  @Test
  fun packageRegistersTheModule() {
    assertEquals("LvNumberAuth", module.getName())
    assertTrue(LvNumberAuthPackage().createViewManagers(context).isEmpty())
  }

  @Test
  fun initSdkHandsTheSecretToTheSdk() {
    // Before initSDK, prepareLogin still resolves, and puts the SDK's error text in the map's
    // error field instead of rejecting.
    assertTrue(call { module.prepareLogin(it) }.map().getString("error")!!.contains("600017"))
    assertEquals(true, call { module.initSDK("secret", it) }.value)
    assertEquals(true, call { module.prepareLogin(it) }.map().getBoolean("available"))
  }

  @Test
  fun initSdkRejectsABlankSecret() {
    assertEquals("E_NO_SECRET", call { module.initSDK(" ", it) }.code)
  }

  @Test
  fun prepareLoginFetchesTheMaskedPhoneAndToken() {
    call { module.initSDK("secret", it) }
    val prepared = call { module.prepareLogin(it) }.map()
    assertTrue(prepared.getBoolean("available"))
    // The masked form keeps the first three and last four digits of the number that phone() sets:
    // 13812345678 becomes 138****5678.
    assertEquals("138****5678", prepared.getString("maskedPhone"))
    assertTrue(prepared.getString("token")!!.isNotBlank())
    assertFalse(prepared.hasKey("error"))

    // getMaskedPhone returns the same token, so it reads what prepareLogin stored.
    val cached = call { module.getMaskedPhone(it) }.map()
    assertEquals("138****5678", cached.getString("maskedPhone"))
    assertEquals(prepared.getString("token"), cached.getString("token"))
    assertTrue(cached.getBoolean("available"))
  }

  @Test
  fun prepareLoginStopsWhereOneTapLoginCannotRun() {
    call { module.initSDK("secret", it) }
    phone(transport = null)
    assertEquals("网络不可用，请检查网络连接", call { module.prepareLogin(it) }.map().getString("error"))
    phone(dataEnabled = false, transport = NetworkCapabilities.TRANSPORT_WIFI)
    assertTrue(call { module.prepareLogin(it) }.map().getString("error")!!.startsWith("请开启移动数据"))
    // phone() resets the transport to cellular and data to on, so only the SIM state is wrong
    // here.
    phone(simState = TelephonyManager.SIM_STATE_ABSENT)
    val noSim = call { module.prepareLogin(it) }.map()
    assertFalse(noSim.getBoolean("available"))
    assertTrue(noSim.getString("error")!!.contains("600007"))
  }

  @Test
  fun prepareLoginIsBusyWhileOneRuns() {
    call { module.initSDK("secret", it) }
    val first = JsPromise()
    // The first call is not idled, so the second finds it running and rejects with E_BUSY. The
    // idle inside call then lets the first one resolve.
    module.prepareLogin(first)
    assertEquals("E_BUSY", call { module.prepareLogin(it) }.code)
    assertTrue(first.map().getBoolean("available"))
  }

  @Test
  fun getDiagnosticsGivesPackageAndSignatureMd5() {
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    // Gives the package one signature; the asserted value is the MD5 the module reports for it, in
    // uppercase hex.
    info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("abcd"))) }
    val diagnostics = call { module.getDiagnostics(it) }.map()
    assertEquals(app.packageName, diagnostics.getString("packageName"))
    assertEquals("7838496FD0586421BBB500BB6F472F13", diagnostics.getString("signatureMd5"))
  }

  @Test
  fun getNetworkEnvironmentDescribesTheNetwork() {
    // The default phone is on cellular.
    assertEquals("cellular", call { module.getNetworkEnvironment(it) }.value)
  }
}
