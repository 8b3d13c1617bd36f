/*
 * Shows message as a short Toast, using the given activity as context.
 */
package com.calrodor.app.numberauth

import android.app.Activity
import android.widget.Toast

/** 在授权页上方显示短提示 */
object AuthToast {
  fun show(activity: Activity, message: String) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
  }
}
