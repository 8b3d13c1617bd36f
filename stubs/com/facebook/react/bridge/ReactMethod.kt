// Stand-in for the React Native host: only the members that this module and its package call.
package com.facebook.react.bridge

/** Marks a method of a native module that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
