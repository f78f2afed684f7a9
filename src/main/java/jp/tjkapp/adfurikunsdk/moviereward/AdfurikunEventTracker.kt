/*
 * Three maps hold the latest timestamp per app id, set by the set…Time calls. sendAppInit and
 * sendAdLoad turn those timestamps into elapsed times. Every send… method builds an event body and
 * hands it to send, which adds the event name and the ids from GetInfo before posting.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Records the load times per app id and posts each event as one JSON object to the ad server's
 * event path, off the main thread. A failed send is only logged.
 */
object AdfurikunEventTracker {

    /**
     * Keys may be null, so a null app id has its own entry. A later call for the same id
     * overwrites the earlier time.
     */
    private val initTimes = HashMap<String?, Long>()
    private val requestGetinfoTimes = HashMap<String?, Long>()
    private val responseGetinfoTimes = HashMap<String?, Long>()

    fun setInitTime(appId: String?) {
        initTimes[appId] = System.currentTimeMillis()
    }

    fun setRequestGetinfoTime(appId: String?) {
        requestGetinfoTimes[appId] = System.currentTimeMillis()
    }

    fun setResponseGetinfoTime(appId: String?) {
        responseGetinfoTimes[appId] = System.currentTimeMillis()
    }

    fun sendAppInit(getInfo: GetInfo?) {
        val appId = getInfo?.appId
        // Milliseconds since setInitTime for this app id. JSONObject.put with null removes the
        // key, so "time_from_init" is absent when no init time was recorded.
        send("app_init", getInfo, JSONObject().put("time_from_init", initTimes[appId]?.let { System.currentTimeMillis() - it }))
    }

    fun sendAdLoad(getInfo: GetInfo?) {
        val appId = getInfo?.appId
        val request = requestGetinfoTimes[appId]
        val response = responseGetinfoTimes[appId]
        // getinfo_time is the response time minus the request time; for example, 1500 and 1820
        // give 320 ms. The key is left out unless both times exist.
        send("ad_load", getInfo, JSONObject().put("getinfo_time", if (request != null && response != null) response - request else null))
    }

    fun sendSevereError(adNetworkKey: String?, message: String, getInfo: GetInfo?) {
        send("severe_error", getInfo, JSONObject().put("adnetwork_key", adNetworkKey).put("message", message))
    }

    fun sendFinish(adNetworkKey: String, getInfo: GetInfo?) {
        send("finish", getInfo, JSONObject().put("adnetwork_key", adNetworkKey))
    }

    fun sendClick(adNetworkKey: String, getInfo: GetInfo?) {
        send("click", getInfo, JSONObject().put("adnetwork_key", adNetworkKey))
    }

    fun sendPlayedInterval(adNetworkKey: String, sec: Int, getInfo: GetInfo?) {
        send("played_interval", getInfo, JSONObject().put("adnetwork_key", adNetworkKey).put("sec", sec))
    }

    fun sendDisplayedCloseButton(adNetworkKey: String, getInfo: GetInfo?) {
        send("displayed_close_button", getInfo, JSONObject().put("adnetwork_key", adNetworkKey))
    }

    fun sendApplicationState(adNetworkKey: String, active: Boolean, getInfo: GetInfo?) {
        send("application_state", getInfo, JSONObject().put("adnetwork_key", adNetworkKey).put("active", active))
    }

    private fun send(event: String, getInfo: GetInfo?, body: JSONObject) {
        // Without an app context, before AdfurikunSdk.init, the event is dropped silently.
        val context = AdfurikunSdk.getAppContext() ?: return
        val url = context.getString(R.string.adfurikun_api_url) + "/event"
        // The common fields are added on the calling thread, before the worker thread reads the
        // body.
        body.put("event", event)
            .put("app_id", getInfo?.appId)
            .put("session_id", getInfo?.sessionId)
            .put("load_id", getInfo?.loadId)
        // Each event gets its own thread, so events may reach the server in a different order than
        // they were sent.
        thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = connection.responseCode
                connection.disconnect()
                // A response outside 2xx is only logged and the event is not retried.
                if (code !in 200..299) {
                    LogUtil.debug_w("adfurikun", "event $event not accepted: HTTP $code")
                }
            } catch (e: IOException) {
                LogUtil.debug_w("adfurikun", "event $event not sent: ${e.message}")
            }
        }
    }
}
