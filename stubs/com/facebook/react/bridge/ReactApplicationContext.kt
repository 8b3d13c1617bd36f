// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

import android.content.Context

/** The React context over the Application. */
class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
