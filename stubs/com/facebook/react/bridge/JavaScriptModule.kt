// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

/** A module whose calls run on the JS side. */
interface JavaScriptModule
