/*
 * Fits the house network into the AppOpenAdWorker life cycle. initWorker reads the ad-info
 * parameters into fields. preload downloads every file on a background thread and posts the result
 * to the main thread. play hands the worker to AdfurikunRewardAd through a static field before
 * starting that activity, and the screen then drives it through the public methods, which turn
 * into listener callbacks or tracker events.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray

/**
 * The house network: its ad's files come from the ad server and play in AdfurikunRewardAd.
 * Parameters of its ad-info entry: "files" (a JSON array of URLs, relative ones on the ad
 * server), "is_image_contents" (1: images shown in turn; otherwise file 0 is the video and file 1
 * the end card), "close_sec", "skip_sec", "is_skip_enable", "played_event_interval", "lp_url",
 * "privacy_policy_url", "ad_close_before_transition" and "click_valid_timing" (ALWAYS, FINISH).
 */
internal class AdNetworkWorker_9998 : AppOpenAdWorker() {

    enum class ClickValidTiming {
        ALWAYS,
        FINISH
    }

    /**
     * initWorker keeps these defaults whenever a parameter is missing or does not parse; for
     * example, "close_sec" = "abc" leaves closeSec at 5.
     */
    var isImageContents = 0
    var closeSec = 5
    var skipSec = 0
    var isSkipEnable = false
    var playedEventInterval = 0
    var lpUrl: String? = null
    var privacyPolicyUrl: String? = null
    var adCloseBeforeTransition = 0
    var clickValidTiming = ClickValidTiming.ALWAYS

    private var fileUrls: List<String> = emptyList()
    private val adList = ArrayList<File>()

    override fun getAdNetworkKey(): String = ADNETWORK_KEY_HOUSE

    override fun getAdNetworkName(): String = "House"

    override fun isProvideTestMode(): Boolean = false

    override fun initWorker() {
        // Without parameters the fields keep their defaults and fileUrls stays empty.
        val options = getOptions() ?: return
        val files = JSONArray(options.getString("files"))
        fileUrls = (0 until files.length()).map { files.getString(it) }
        isImageContents = options.getString("is_image_contents")?.toIntOrNull() ?: isImageContents
        closeSec = options.getString("close_sec")?.toIntOrNull() ?: closeSec
        skipSec = options.getString("skip_sec")?.toIntOrNull() ?: skipSec
        // toBoolean() is true only for "true" in any letter case, so every other value turns
        // skipping off.
        isSkipEnable = options.getString("is_skip_enable")?.toBoolean() ?: isSkipEnable
        playedEventInterval = options.getString("played_event_interval")?.toIntOrNull() ?: playedEventInterval
        lpUrl = options.getString("lp_url")
        privacyPolicyUrl = options.getString("privacy_policy_url")
        adCloseBeforeTransition = options.getString("ad_close_before_transition")?.toIntOrNull() ?: adCloseBeforeTransition
        clickValidTiming = options.getString("click_valid_timing")?.let { ClickValidTiming.valueOf(it) } ?: clickValidTiming
    }

    /**
     * Only checks that "files" is present and not blank; it does not check that it parses as a
     * JSON array.
     */
    override fun isCheckParams(options: Bundle?): Boolean = isAdNetworkParamsValid(options?.getString("files"))

    /** Downloads the files into the app's cache off the main thread. */
    override fun preload() {
        // A preload while one is still running is ignored. The flag is set by super.preload() and
        // cleared by notifyLoadSuccess or notifyLoadError.
        if (getMIsLoading()) {
            return
        }
        val context = AdfurikunSdk.getAppContext() ?: return
        super.preload()
        val server = URL(context.getString(R.string.adfurikun_api_url))
        thread {
            try {
                // One failed download aborts the whole set, so adList is never filled partly.
                val files = fileUrls.map { AdfurikunAdDownloadManager.download(URL(server, it).toString(), context.cacheDir) }
                AdfurikunSdk.getMainThreadHandler()?.post {
                    // The list is replaced on the main thread, where isPrepared and the screen
                    // read it.
                    adList.clear()
                    adList.addAll(files)
                    notifyLoadSuccess()
                }
            } catch (e: IOException) {
                AdfurikunSdk.getMainThreadHandler()?.post {
                    notifyLoadError(0, e.message)
                }
            }
        }
    }

    override fun isPrepared(): Boolean = adList.isNotEmpty() && !getMIsPlaying()

    override fun play() {
        super.play()
        val activity = AdfurikunSdk.getCurrentActivity() ?: return
        // Marked as playing before the activity starts, so isPrepared turns false and a second
        // play is not offered.
        setMIsPlaying(true)
        AdfurikunRewardAd.sAdNetworkWorker = this
        activity.startActivity(Intent(activity, AdfurikunRewardAd::class.java))
    }

    /** The downloaded files; the screen moves them out and clears the list. */
    fun preparedAdList(): ArrayList<File> = adList

    fun startPlaying() = notifyPlaySuccess()

    fun finishPlaying() = sendFinishEvent()

    fun failedPlaying() = notifyPlayFail(0, "the house ad did not play to its end")

    fun adClose() = notifyAdClose()

    fun onClick() = AdfurikunEventTracker.sendClick(getAdNetworkKey(), getMGetInfo())

    fun sendPlayedIntervalEvent(sec: Int) = AdfurikunEventTracker.sendPlayedInterval(getAdNetworkKey(), sec, getMGetInfo())

    fun sendDisplayedCloseButtonEvent() = AdfurikunEventTracker.sendDisplayedCloseButton(getAdNetworkKey(), getMGetInfo())

    fun sendApplicationStateEvent(active: Boolean) =
        AdfurikunEventTracker.sendApplicationState(getAdNetworkKey(), active, getMGetInfo())
}
