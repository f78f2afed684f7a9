/*
 * Connects the Five native ad SDK to the NativeAdWorker contract. initWorker reads app_id and
 * slot_id from the options and initializes the Five SDK if it is not yet initialized. preload
 * calls c(0) and enters tryLoad, which either schedules delayed retries until the SDK and slot are
 * ready or posts loadFiveAd to the main thread. loadFiveAd builds a fresh FiveAdNative with two
 * lazily created listeners that report load results, clicks, impressions and movie start and
 * finish back to the base worker. The state of the current FiveAdNative decides whether a new load
 * starts, whether the worker is prepared and whether a load error is reported.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.View
import android.os.Bundle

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
 * adNetworkKey is passed unchanged into every ad info, error and fail report built here, and is
 * returned by getAdNetworkKey.
 */
internal class NativeAdWorker_FiveCustom(
    private val adNetworkKey: String
) : NativeAdWorker() {

    /**
     * Set only in initWorker from the "slot_id" option; while it is null or blank, tryLoad
     * schedules retries instead of loading.
     */
    private var slotId: String? = null

    /**
     * Replaced by each loadFiveAd call and cleared by destroy.
     */
    private var fiveAdNative: FiveAdNative? = null

    /**
     * Created on first use and reused by every FiveAdNative built afterwards, until destroy clears
     * it.
     */
    private var loadListener: FiveAdLoadListener? = null

    private var viewEventListener: FiveAdViewEventListener? = null

    private fun loadFiveAd() {
        // Without an application context no ad object is created and nothing is reported, so this
        // load attempt ends here.
        val context = AdfurikunSdk.appContext ?: return

        val fan = FiveAdNative(context, slotId)
        fiveAdNative = fan
        // super.preload() is reached only when an ad object was created, and it runs before
        // loadAdAsync starts the load.
        super.preload()
        fan.run {
            setLoadListener(getLoadListener())
            setViewEventListener(getViewEventListener())
            loadAdAsync()
        }
    }

    private fun resetLoadingAndRetry() {
        // mIsLoading is cleared and tryLoad is called directly rather than through preload, so
        // c(0) is not repeated between retries.
        mIsLoading = false
        tryLoad()
    }

    private fun getLoadListener(): FiveAdLoadListener {
        if (loadListener == null) {
            loadListener = object : FiveAdLoadListener {
                override fun onFiveAdLoad(fiveAdInterface: FiveAdInterface) {
                    val slot = fiveAdInterface.slotId
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoad slotId:${slot}")

                    // When p() returns true, the loaded ad is reported as a native ad info with a
                    // media type. Otherwise the same FiveParts is wrapped as a rectangle ad info.
                    if (p()) {
                        val nativeInfo = AdfurikunNativeAdInfo(this@NativeAdWorker_FiveCustom, adNetworkKey, slot,
                                FiveParts(this@NativeAdWorker_FiveCustom, null, fiveAdNative))
                        // IMAGE maps to Image and MOVIE maps to Movie. Any other creative type is
                        // reported as Unknown.
                        val mediaType = when (fiveAdInterface.creativeType) {
                            CreativeType.IMAGE -> AdNetworkWorkerCommon.MediaType.Image.name
                            CreativeType.MOVIE -> AdNetworkWorkerCommon.MediaType.Movie.name
                            else -> AdNetworkWorkerCommon.MediaType.Unknown.name
                        }
                        nativeInfo.setMediaTypeStatus(mediaType)
                        notifyLoadSuccess(nativeInfo)
                        return
                    }
                    notifyLoadSuccess(AdfurikunRectangleAdInfo(this@NativeAdWorker_FiveCustom, adNetworkKey, slot,
                            FiveParts(this@NativeAdWorker_FiveCustom, null, fiveAdNative)))
                }

                override fun onFiveAdLoadError(
                    fiveAdInterface: FiveAdInterface,
                    fiveAdErrorCode: FiveAdErrorCode
                ) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdLoadListener.onFiveAdLoadError slotId:" +
                            "${fiveAdInterface.slotId}, errorCode: ${fiveAdErrorCode.value}")

                    // The state comes from the fiveAdNative field, not from fiveAdInterface.
                    if (fiveAdNative?.state == FiveAdState.LOADED) {
                        // ロード済みの場合はエラーを通知しない
                        return
                    }
                    // The failure is both sent through sendLoadFail and passed to notifyLoadFail,
                    // each with the Five error code value.
                    sendLoadFail(adNetworkKey, fiveAdErrorCode.value)
                    notifyLoadFail(AdNetworkError(adNetworkKey, fiveAdErrorCode.value))
                }
            }
        }
        return loadListener!!
    }

    private fun getViewEventListener(): FiveAdViewEventListener {
        if (viewEventListener == null) {
            viewEventListener = object : FiveAdViewEventListener {
                override fun onFiveAdClick(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClick")

                    notifyClick()
                }

                // The close, pause, recover, resume and stall callbacks only log.
                override fun onFiveAdClose(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdClose")
                }

                override fun onFiveAdImpression(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdImpression")

                    // createViewableChecker runs on each impression callback.
                    createViewableChecker()
                }

                override fun onFiveAdPause(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdPause")
                }

                override fun onFiveAdRecover(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdRecover")
                }

                override fun onFiveAdReplay(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdReplay")

                    a(true)
                }

                override fun onFiveAdResume(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdResume")
                }

                override fun onFiveAdStall(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStall")
                }

                override fun onFiveAdStart(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdStart: " +
                            "slotId:${fiveAdInterface.slotId}")

                    // Movie start and finish are forwarded only while k() returns false.
                    if (!k()) {
                        notifyMovieStart()
                    }
                }

                override fun onFiveAdViewError(
                    fiveAdInterface: FiveAdInterface,
                    fiveAdErrorCode: FiveAdErrorCode
                ) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewError " +
                                    "slotId:${fiveAdInterface.slotId}, errorCode:${fiveAdErrorCode.value}")

                    // A view error goes only to sendLoadFail; no notifyLoadFail follows, so load
                    // listeners are not told.
                    sendLoadFail(adNetworkKey, fiveAdErrorCode.value)
                }

                override fun onFiveAdViewThrough(fiveAdInterface: FiveAdInterface) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: FiveAdViewEventListener.onFiveAdViewThrough")
                    if (!k()) {
                        notifyMovieFinish(true)
                    }
                }
            }
        }
        return viewEventListener!!
    }

    private fun tryLoad() {
        if (!FiveAd.isInitialized() || slotId.isNullOrBlank()) {
            // If m() returns 4 and f() returns 10, 4 * 3000 = 12000 >= 10000 and retrying stops.
            // If m() returns 3, 9000 < 10000 and another retry is posted.
            if (m() * LOAD_RETRY_TIME_SLOT >= f() * 1000L) {
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                return
            }
            c(m() + 1)
            // If mainThreadHandler is null, no retry is posted, even though c(m() + 1) has already
            // run.
            AdfurikunSdk.mainThreadHandler?.postDelayed({
                resetLoadingAndRetry()
            }, LOAD_RETRY_TIME_SLOT)
            LogUtil.detail("adfurikun", "${getLogPrefix()}: !isInitialized() Retry")
        }
        else {
            var state = FiveAdState.NOT_LOADED
            if (fiveAdNative != null) {
                state = fiveAdNative!!.state
            }
            // A LOADED ad also blocks a new load, so it is not replaced while it stays in that
            // state.
            if (state == FiveAdState.LOADING || state == FiveAdState.LOADED) {
                // ロード中
            } else {
                // An exception thrown while posting is swallowed, so that attempt just does not
                // load.
                try {
                    AdfurikunSdk.mainThreadHandler?.post {
                        loadFiveAd()
                    }
                } catch (ignore: Exception) { }
            }
        }
    }

    override fun destroy() {
        // The references are cleared after super.destroy, so a later load builds new listeners.
        super.destroy()
        fiveAdNative = null
        loadListener = null
        viewEventListener = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "FiveCustom"
    }

    /**
     * No view is returned here. The FiveAdNative reaches callers inside FiveParts from the load
     * listener.
     */
    override fun getNativeAdView(): View? {
        return null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        val context = AdfurikunSdk.appContext ?: return
        // A missing app_id skips all setup and falls through to the error at the check below. A
        // blank slot_id is handled in the inner else.
        val appId = getOptions()?.getString("app_id")
        if (appId != null) {
            slotId = getOptions()?.getString("slot_id")
            if (!slotId.isNullOrBlank()) {
                // FiveAd is initialized at most once per process. Later workers reuse the first
                // worker's config, including its formats and test flag.
                if (!FiveAd.isInitialized()) {
                    val config = FiveAdConfig(appId).apply {
                        formats =
                            EnumSet.of(
                                FiveAdFormat.VIDEO_REWARD,
                                FiveAdFormat.W320_H180,
                                FiveAdFormat.CUSTOM_LAYOUT
                            )
                        // The network-wide test mode forces test ads on; otherwise the worker's
                        // own mIsTestMode decides.
                        isTest = if (AdfurikunSdk.isAdNetworkTestMode()) {
                            true
                        } else {
                            mIsTestMode
                        }
                    }
                    FiveAd.initialize(context, config)
                }
                // The version is read from the singleton even when another worker performed the
                // initialization.
                mSdkVersion = FiveAd.getSingleton().version.toString()
                LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
            } else {
                val errMsg = getLogPrefix() + ": init is failed. slot_id is empty"
                LogUtil.debug_e("adfurikun", errMsg)
                i(errMsg)
            }
        }
        if (appId == null) {
            val errMsg = getLogPrefix() + ": init is failed. app_id is empty"
            LogUtil.debug_e("adfurikun", errMsg)
            i(errMsg)
        }
        // Runs on every path past the context check, including both failure paths.
        a(getOptions()?.getString("package_name"))
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // A null bundle, or any exception while reading it, makes the parameters invalid. Both
        // app_id and slot_id must pass isAdNetworkParamsValid.
        if (options == null) {
            return false
        }
        return try {
            isAdNetworkParamsValid(options.getString("app_id")) &&
                    isAdNetworkParamsValid(options.getString("slot_id"))

        } catch (e: Exception) {
            false
        }
    }

    override fun changeAdSize(width: Int, height: Int) { }

    override fun isPrepared(): Boolean {
        // With no ad object, or an object that is loading or not loaded, the worker is not
        // prepared; only LOADED counts.
        var state = FiveAdState.NOT_LOADED
        if (fiveAdNative != null) {
            state = fiveAdNative!!.state
        }
        val isPrepared = (state == FiveAdState.LOADED)

        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun isProvideTestMode(): Boolean = true

    override fun play() { }

    override fun preload() {
        // c(0) is called on each preload before tryLoad starts, and retries do not call it again.
        c(0)
        tryLoad()
    }

    companion object {
        /**
         * The delay between retries, in milliseconds, and also the factor multiplied by m() in the
         * retry time-out check.
         */
        private const val LOAD_RETRY_TIME_SLOT = 3000L
    }
}
