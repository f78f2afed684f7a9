/*
 * Thin wrappers that pass a tag and message unchanged to android.util.Log at the debug, error,
 * warning and info levels.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug_e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun debug_w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun detail_i(tag: String, message: String) {
        Log.i(tag, message)
    }
}
