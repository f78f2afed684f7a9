package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Fetches the app's ad info for one ad type from the ad server and keeps the last good answer as
 * the app's cached copy. Holds the ad info in force, which the workers read their settings from,
 * and the id of the current load.
 */
class GetInfo(
    val appId: String,
    private val userAgent: String?,
    private val adType: Int,
    val sessionId: String
) {

    interface GetInfoListener {
        fun updateSuccess(adInfo: AdInfo?)
        fun updateFail(failType: Int, reason: String?, e: Exception?)
    }

    var getInfoListener: GetInfoListener? = null

    var currentAdInfo: AdInfo? = null
        private set

    var loadId: String? = null
        private set

    private val cacheKey = "getinfo_${appId}_$adType"

    /** The cached copy, parsed; null when there is none or it no longer parses. */
    val adInfoCache: AdInfo?
        get() = try {
            prefs()?.getString(cacheKey, null)?.let { AdInfo(JSONObject(it)) }
        } catch (e: Exception) {
            null
        }

    fun setAdInfo(adInfo: AdInfo?) {
        currentAdInfo = adInfo
    }

    fun createLoadId() {
        loadId = UUID.randomUUID().toString()
    }

    /** Fetches the ad info off the main thread; the listener hears of it on the main thread. */
    fun forceUpdate() {
        val context = AdfurikunSdk.getAppContext() ?: return
        val url = context.getString(R.string.adfurikun_api_url) +
            "/getinfo?app_id=${URLEncoder.encode(appId, "UTF-8")}&ad_type=$adType"
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                val code = connection.responseCode
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect()
                    notifyFail(FAIL_TYPE_HTTP, "HTTP $code", null)
                    return@thread
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val adInfo = try {
                    AdInfo(JSONObject(body))
                } catch (e: Exception) {
                    notifyFail(FAIL_TYPE_PARSE, e.message, e)
                    return@thread
                }
                prefs()?.edit()?.putString(cacheKey, body)?.apply()
                AdfurikunSdk.getMainThreadHandler()?.post {
                    currentAdInfo = adInfo
                    getInfoListener?.updateSuccess(adInfo)
                }
            } catch (e: IOException) {
                notifyFail(FAIL_TYPE_NETWORK, e.message, e)
            }
        }
    }

    private fun notifyFail(failType: Int, reason: String?, e: Exception?) {
        LogUtil.debug_w("adfurikun", "getinfo failed ($failType): $reason")
        AdfurikunSdk.getMainThreadHandler()?.post {
            getInfoListener?.updateFail(failType, reason, e)
        }
    }

    private fun prefs() = AdfurikunSdk.getAppContext()?.getSharedPreferences("adfurikun_getinfo", Context.MODE_PRIVATE)

    fun destroy() {
        getInfoListener = null
    }

    companion object {
        const val FAIL_TYPE_HTTP = 1
        const val FAIL_TYPE_NETWORK = 2
        const val FAIL_TYPE_PARSE = 3
    }
}
