// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.uimanager

import android.view.View

/** Makes the native views behind a JS component. */
abstract class ViewManager<T : View, C>
