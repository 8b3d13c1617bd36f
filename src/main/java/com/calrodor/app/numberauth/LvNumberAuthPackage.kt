/*
 * Gives the host one newly built LvNumberAuthModule per createNativeModules call, on the context
 * passed in, and no view managers.
 */
package com.calrodor.app.numberauth

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** 应用注册的 ReactPackage：提供 LvNumberAuth 模块 */
class LvNumberAuthPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(LvNumberAuthModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
