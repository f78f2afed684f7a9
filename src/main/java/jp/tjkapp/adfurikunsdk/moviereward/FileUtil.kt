/*
 * Keys each value by app id in the "adfurikun" preferences file. Before AdfurikunSdk.init sets the
 * app context, writes do nothing and reads give 0 or false. Writes use apply(), so they are stored
 * asynchronously.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** What the library keeps per app id between runs, in SharedPreferences. */
object FileUtil {

    private fun prefs(): SharedPreferences? =
        AdfurikunSdk.getAppContext()?.getSharedPreferences("adfurikun", Context.MODE_PRIVATE)

    /**
     * Formatted in the device's default time zone, so the daily count restarts at local midnight.
     */
    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    fun saveSessionId(appId: String, sessionId: String) {
        prefs()?.edit()?.putString("session_id_$appId", sessionId)?.apply()
    }

    fun saveAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.putBoolean("crash_flg_$appId", true)?.apply()
    }

    fun isAdfCrashFlg(appId: String?): Boolean = prefs()?.getBoolean("crash_flg_$appId", false) ?: false

    fun removeAdfCrashFlg(appId: String?) {
        prefs()?.edit()?.remove("crash_flg_$appId")?.apply()
    }

    /** The number of plays saved today; a new day starts at 0. */
    fun getPlaybackFrequency(appId: String?): Int {
        val prefs = prefs() ?: return 0
        // A count saved on another day reads as 0; for example, 3 plays saved yesterday read as 0
        // today.
        if (prefs.getString("playback_day_$appId", null) != today()) {
            return 0
        }
        return prefs.getInt("playback_frequency_$appId", 0)
    }

    fun savePlaybackFrequency(appId: String?) {
        // Because the count goes on from getPlaybackFrequency, the first save of a day writes 1
        // and stamps today's date.
        val count = getPlaybackFrequency(appId) + 1
        prefs()?.edit()
            ?.putString("playback_day_$appId", today())
            ?.putInt("playback_frequency_$appId", count)
            ?.apply()
    }

    fun getPlaybackFrequencyInterval(appId: String?): Int =
        prefs()?.getInt("playback_interval_$appId", 0) ?: 0

    /**
     * Unlike the daily count, this counter is never reset in this object.
     */
    fun savePlaybackFrequencyInterval(appId: String?) {
        val count = getPlaybackFrequencyInterval(appId) + 1
        prefs()?.edit()?.putInt("playback_interval_$appId", count)?.apply()
    }
}
