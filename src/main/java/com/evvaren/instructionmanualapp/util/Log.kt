/*
 * Forwards each level to the android.util.Log method of the same name, turning a null message into
 * an empty string and defaulting the throwable to null; @JvmStatic lets Java call Log.d(...)
 * directly.
 */
package com.evvaren.instructionmanualapp.util

/** The app's log: android.util.Log with the same calls. */
object Log {
    @JvmStatic fun v(tag: String?, msg: String?, tr: Throwable? = null) = android.util.Log.v(tag, msg ?: "", tr)
    @JvmStatic fun d(tag: String?, msg: String?, tr: Throwable? = null) = android.util.Log.d(tag, msg ?: "", tr)
    @JvmStatic fun i(tag: String?, msg: String?, tr: Throwable? = null) = android.util.Log.i(tag, msg ?: "", tr)
    @JvmStatic fun w(tag: String?, msg: String?, tr: Throwable? = null) = android.util.Log.w(tag, msg ?: "", tr)
    @JvmStatic fun e(tag: String?, msg: String?, tr: Throwable? = null) = android.util.Log.e(tag, msg ?: "", tr)
}
