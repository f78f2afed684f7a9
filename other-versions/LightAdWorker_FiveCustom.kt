/*
 * Adapts a Five native ad slot to the LightAdWorker lifecycle. initWorker reads app_id and slot_id
 * from the options and starts the shared Five SDK if it is not running yet. preload resets the
 * retry counter and calls loadAd, which re-posts itself every RETRY_WAIT ms until the SDK is up
 * and a slot id is known, then builds a FiveAdNative on the main thread with two lazily created
 * listeners. The load listener wraps the result in native or rectangle info. The view listener
 * forwards clicks, start, view-through and errors to the base class notifications.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.CreativeType
import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdErrorCode
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdLoadListener
import com.five_corp.ad.FiveAdNative
import com.five_corp.ad.FiveAdState
import com.five_corp.ad.FiveAdViewEventListener

import java.util.EnumSet

/**
 * adNetworkKey is passed into every AdNetworkError and ad info object this worker creates, and
 * getAdNetworkKey returns it.
 */
class LightAdWorker_FiveCustom(private val adNetworkKey: String) : LightAdWorker() {
    /**
     * Stays null when app_id is missing, so loadAd treats the worker as not ready and keeps
     * retrying until the timeout.
     */
    private var slotId: String? = null
    /**
     * A new instance replaces this on each load, and its state drives both isPrepared and the
     * early return in loadAd.
     */
    private var fiveAdNative: FiveAdNative? = null
    /**
     * Created once on first use and reused by every later FiveAdNative; destroy clears it so the
     * next load builds a fresh one.
     */
    private var loadListener: FiveAdLoadListener? = null
    private var viewEventListener: FiveAdViewEventListener? = null

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // Without an app context, init returns here, so the package name below is not set either.
        val context = AdfurikunSdk.getAppContext() ?: return

        val appId = getOptions()?.getString("app_id")

        when {
            appId != null -> {
                slotId = getOptions()?.getString("slot_id")
                if (!slotId.isNullOrBlank()) {
                    // The SDK is set up at most once per process; if another worker already
                    // started it, this config is not applied and mSdkVersion is not set here.
                    if (!FiveAd.isInitialized()) {
                        val fiveAdConfig = FiveAdConfig(appId).apply {
                            formats = EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD,      // 動画
                                FiveAdFormat.W320_H180,         // バナー
                                FiveAdFormat.CUSTOM_LAYOUT,     // ネイティブ
                            )
                            // Global ad network test mode overrides the worker's own test flag.
                            isTest   = if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode
                        }
                        FiveAd.initialize(context, fiveAdConfig)
                        mSdkVersion = FiveAd.getSingleton().version.toString()
                        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                    }
                } else {
                    LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. slot_id is empty")
                }
            }
            else -> {
                LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. app_id is empty")
            }
        }


        // Runs whether or not app_id and slot_id were valid, as long as a context was available.
        val packageName = getOptions()?.getString("package_name")
        setPackageName(packageName)
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        try {
            // Both ids must pass isAdNetworkParamsValid; any exception while reading the Bundle
            // falls through to false.
            return (isAdNetworkParamsValid(options.getString("app_id"))       &&
                    isAdNetworkParamsValid(options.getString("slot_id"))    )
        } catch (e: Exception) { }
        return false
    }

    override fun preload() {
        // Resetting the counter gives every preload a full retry-timeout window.
        setRetryCount(0)
        loadAd()
    }

    override fun changeAdSize(width: Int, height: Int) {
        //NOP
    }

    override fun isPrepared(): Boolean {
        val ret = fiveAdNative?.state == FiveAdState.LOADED
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $ret")
        return ret
    }

    override fun play() {
        // NOP
    }

    override fun resume() {
        super.resume()
        startViewableChecker()
    }

    override fun pause() {
        stopViewableChecker()
        super.pause()
    }

    private fun loadAd() {
        // With no current activity, it returns without notifying failure or scheduling a retry.
        if (AdfurikunSdk.getCurrentActivity() == null) return

        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // Retry until the SDK is initialized or the timeout is reached
            if (getRetryCount() * RETRY_WAIT < getRetryTimeoutSeconds() * 1000L) {
                // With a 10 s timeout, retries are scheduled at counts 0 to 3 (0 to 9000 < 10000);
                // at count 4, 12000 ≥ 10000, so the load fails after about 12 s.
                setRetryCount(getRetryCount() + 1)
                AdfurikunSdk.getMainThreadHandler()?.postDelayed( {
                    // Clears the base class's loading flag before re-entering loadAd from the
                    // delayed post.
                    mIsLoading = false
                    loadAd()
                }, RETRY_WAIT )
                LogUtil.detail("adfurikun", "${logPrefix()}: !isInitialized() Retry")
            } else {
                notifyLoadFail(AdNetworkError(adNetworkKey))
                LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
            }
            return
        }

        // If no FiveAdNative exists yet, it is treated as NOT_LOADED so a first load proceeds.
        val state = fiveAdNative?.state ?: FiveAdState.NOT_LOADED

        // Prevents a second load while one is pending or an ad is already ready.
        if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) return

        try {
            // 必ずUIスレッドで実行する（非同期であっても）
            AdfurikunSdk.getMainThreadHandler()?.post {
                val context = AdfurikunSdk.getAppContext() ?: return@post
                FiveAdNative(context, slotId).apply {
                    // Assigned before loadAdAsync so the listeners and isPrepared already see the
                    // new instance when callbacks arrive.
                    fiveAdNative = this
                    setLoadListener(getLoadListener())
                    setViewEventListener(getViewEventListener())
                    loadAdAsync()
                }
            }
        } catch (e: Exception) {
            notifyLoadFail(AdNetworkError(adNetworkKey))
        }
    }

    private fun getLoadListener() : FiveAdLoadListener {
        if (loadListener == null) {
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                    val slotId = fiveAdInterface.slotId
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:$slotId")

                    when {
                        // Both branches wrap the same FiveParts around the current fiveAdNative;
                        // only the info type differs.
                        isNativeAd() -> {
                            val info = AdfurikunNativeAdInfo(null,
                                adNetworkKey,
                                slotId,
                                FiveParts(null, this@LightAdWorker_FiveCustom, fiveAdNative)
                            )

                            // MOVIE and IMAGE map to the matching media type; any other creative
                            // type is reported as Unknown.
                            info.mediaTypeStatus = when(fiveAdInterface.creativeType) {
                                CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                                CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                                else               -> AdNetworkWorkerCommon.MediaType.Unknown.name
                            }
                            notifyLoadSuccess(info)
                        }
                        else -> {
                            val info =  AdfurikunRectangleAdInfo(null,
                                adNetworkKey,
                                slotId,
                                FiveParts(null, this@LightAdWorker_FiveCustom, fiveAdNative)
                            )
                            notifyLoadSuccess(info)
                        }
                    }
                }

                override fun onFiveAdLoadError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdLoadListener.onFiveAdLoadError slotId:${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}")
                    if (fiveAdNative?.state != FiveAdState.LOADED) {
                        // An error is only reported while no ad is loaded
                        notifyLoadFail(AdNetworkError(this@LightAdWorker_FiveCustom.getAdNetworkKey(), fiveAdErrorCode.value))
                    }
                }
            }
        }
        // The field was assigned just above, so the throw only satisfies the non-null return type.
        return loadListener ?: throw NullPointerException()
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {
                override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdClick")
                    notifyClick()

                }
                override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdClose")

                }
                override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdImpression")
                    // An impression starts the viewable checker, which resume and pause then start
                    // and stop.
                    createViewableChecker()
                }
                override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdPause")

                }
                override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdRecover")

                }
                override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdReplay")
                    setReplayed(true)
                }
                override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdResume")

                }
                override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdStall")

                }
                override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdStart: slotId:${fiveAdInterface.slotId}")
                    // Start and view-through are gated by isPlaybackNotifySuppressed, while clicks
                    // are always forwarded.
                    if (!isPlaybackNotifySuppressed()) {
                        notifyStart()
                    }
                }
                override fun onFiveAdViewError(fiveAdInterface: FiveAdInterface, fiveAdErrorCode: FiveAdErrorCode) {
                    LogUtil.debug(
                        "adfurikun",
                        "${logPrefix()}: FiveAdViewEventListener.onFiveAdViewError slotId:${fiveAdInterface.slotId}, errorCode:${fiveAdErrorCode.value}"
                    )
                    // View errors are reported as load failures whatever the current load state,
                    // unlike onFiveAdLoadError.
                    notifyLoadFail(AdNetworkError(this@LightAdWorker_FiveCustom.getAdNetworkKey(), fiveAdErrorCode.value))
                }
                override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: FiveAdViewEventListener.onFiveAdViewThrough")
                    if (!isPlaybackNotifySuppressed()) {
                        setViewThrough(true)
                    }
                }
            }
        }
        return viewEventListener ?: throw NullPointerException()
    }

    /**
     * The base class is cleaned up first, and then the references are dropped; a later loadAd
     * creates new listeners through the lazy getters.
     */
    override fun destroy() {
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    override fun getAdNetworkKey() = adNetworkKey

    override fun getAdNetworkName() = "FiveCustom"

    /**
     * No view is exposed here; the ad is reached through the FiveParts held in the info objects.
     */
    override fun getAdView(): View? = null

    companion object {
        /**
         * In milliseconds, used both as the post delay and in the comparison against the retry
         * timeout in seconds times 1000.
         */
        private const val RETRY_WAIT = 3000L
    }
}
