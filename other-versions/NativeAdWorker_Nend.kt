/*
 * Wraps a Nend native video ad as a NativeAdWorker. initWorker reads api_key and adspot_id from
 * the options and builds a NendAdNativeVideoLoader. preload asks that loader for an ad, and a
 * lazily built callback stores the returned NendAdNativeVideo and reports success or failure.
 * setup then creates a NendAdNativeMediaView sized to the video's orientation, binds the video and
 * any registered clickable views, and attaches a listener that turns playback events into movie
 * notifications. nativeVideo is the shared state: isPrepared, changeAdSize and setup all depend on
 * it, so setup does nothing before a successful load.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import net.nend.android.NendAdNativeMediaView
import net.nend.android.NendAdNativeMediaViewListener
import net.nend.android.NendAdNativeVideo
import net.nend.android.NendAdNativeVideoLoader

class NativeAdWorker_Nend(override val adNetworkKey: String) : NativeAdWorker() {

    /**
     * Kept after init because onSuccess passes it into the AdfurikunNativeAdInfo it reports.
     */
    private var adSpotId: String? = null
    private var videoLoader: NendAdNativeVideoLoader? = null
    private var nativeVideo: NendAdNativeVideo? = null
    private var mediaView: NendAdNativeMediaView? = null

    private var videoLoaderCallback: NendAdNativeVideoLoader.Callback? = null
    private var mediaViewListener: NendAdNativeMediaViewListener? = null

    /**
     * Held until setup hands the list to registerInteractionViews; null means no views are
     * registered.
     */
    private var clickableViews: ArrayList<View>? = null

    override fun getAdNetworkName(): String {
        return "Nend"
    }

    override fun isPrepared(): Boolean {
        // Prepared as soon as a video is held; no media view is needed yet.
        return nativeVideo != null
    }

    override fun getNativeAdView(): View? {
        return mediaView
    }

    public override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: nend init")

        // Without an application context no loader is built, so a later preload requests nothing
        // and no init failure is reported.
        val appCtx = AdfurikunSdk.appContext ?: return
        var apiKey = getOptions()?.getString("api_key")
        adSpotId = getOptions()?.getString("adspot_id")

        if (apiKey.isNullOrBlank() || adSpotId.isNullOrBlank()) {
            val error = "${logPrefix()}: init is failed. api_key or spot_id is empty"
            LogUtil.debug("adfurikun", error)
            notifyInitFail(error)

            return
        }

        // click_action must equal LP's integer value written as a string; any other value, or
        // none, selects FullScreen.
        val videoClickOption = when (getOptions()?.getString("click_action")) {
            NendAdNativeVideo.VideoClickOption.LP.intValue().toString() -> NendAdNativeVideo.VideoClickOption.LP
            else -> NendAdNativeVideo.VideoClickOption.FullScreen
        }

        // adSpotId was checked as non-blank just above, so the fallback is not taken here; toInt
        // throws for a non-numeric spot id, which isCheckParams rejects beforehand.
        videoLoader = NendAdNativeVideoLoader(
            appCtx,
            (adSpotId ?: NendAdNativeVideo.VideoClickOption.FullScreen.intValue().toString()).toInt(),
            apiKey!!,
            videoClickOption)
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            val apiKey = options?.getString("api_key") ?: return false
            val adspotId = options.getString("adspot_id") ?: return false

            if (!isAdNetworkParamsValid(apiKey)) { return false }

            // adspot_id must parse as an Int, matching the toInt in initWorker; any exception in
            // these checks yields false.
            adspotId.toIntOrNull() ?: return false

            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun preload() {
        // Once a video is held, no further ad is requested.
        if (nativeVideo != null) { return }

        super.preload()

        videoLoader?.loadAd(getVideoLoaderCallback())
    }

    /**
     * Takes effect only if called before setup, which reads the list once.
     */
    fun registerClickableViews(clickableView: ArrayList<View>?) {
        this.clickableViews = clickableView
    }

    public override fun changeAdSize(width: Int, height: Int) {
        // Returns without change while no video is loaded; mediaView may also still be null.
        val adSize = calculateAdSize(width, height, nativeVideo?.videoOrientation ?: return)
        mediaView?.layoutParams = FrameLayout.LayoutParams(adSize[0], adSize[1], Gravity.CENTER)
    }

    public override fun setup(width: Int, height: Int) {
        val appCtx = AdfurikunSdk.appContext ?: return
        val nativeVideo = nativeVideo ?: return

        val adSize = calculateAdSize(width, height, nativeVideo.videoOrientation)

        // Each setup call creates a new view replacing the previous one, and getNativeAdView
        // returns the newest.
        mediaView = NendAdNativeMediaView(appCtx)
        mediaView?.layoutParams = FrameLayout.LayoutParams(adSize[0], adSize[1], Gravity.CENTER)
        mediaView?.setMedia(nativeVideo)

        clickableViews?.let { nativeVideo.registerInteractionViews(it) }

        mediaView?.setMediaViewListener(getMediaViewListener())
    }

    public override fun destroy() {
        super.destroy()

        // The video is deactivated before the loader is released. With videoLoader null, preload
        // requests nothing until initWorker runs again.
        nativeVideo?.deactivate()
        videoLoader?.releaseLoader()

        nativeVideo = null
        videoLoader = null
        mediaView = null
        clickableViews = null
    }

    private fun calculateAdSize(width: Int, height: Int, videoOrientation: Int): IntArray {
        // A videoOrientation of 1 selects the 9:16 conversion and any other value the 16:9 one;
        // for example, orientation 1 gives convertNativeAdSize9_16(width, height).
        return when (1) {
            videoOrientation -> Util.convertNativeAdSize9_16(width, height)
            else -> Util.convertNativeAdSize16_9(width, height)
        }
    }

    private fun getVideoLoaderCallback(): NendAdNativeVideoLoader.Callback {
        // Built once and reused for every load.
        if (videoLoaderCallback == null) {
            videoLoaderCallback = object : NendAdNativeVideoLoader.Callback {

                override fun onFailure(errorCode: Int) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeVideoLoader.Callback.onFailure errorCode: $errorCode")

                    // A failure is reported only while no video is held, so a failed reload does
                    // not override an earlier success.
                    if (nativeVideo == null) {
                        sendLoadFail(adNetworkKey, errorCode)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorCode))
                    }
                }

                override fun onSuccess(video: NendAdNativeVideo) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeVideoLoader.Callback.onSuccess")

                    // When a video is already held, a new result without video is ignored;
                    // otherwise, including the first load, the result replaces the current video.
                    if (nativeVideo != null && !video.hasVideo()) { return }
                    nativeVideo = video

                    nativeVideo?.let { ad ->
                        when (AdfurikunMovieOptions.getSoundStatus()) {
                            AdfurikunSdk.Sound.ENABLE -> ad.setMutePlayingFullscreen(false)
                            AdfurikunSdk.Sound.DISABLE -> ad.setMutePlayingFullscreen(true)
                            else -> {}
                        }

                        val info = AdfurikunNativeAdInfo(
                            this@NativeAdWorker_Nend,
                            "6009",
                            adSpotId,
                            ad.titleText,
                            ad.descriptionText
                        )
                        info.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Movie.name
                        notifyLoadSuccess(info)
                    }
                }
            }
        }

        return videoLoaderCallback!!
    }

    private fun getMediaViewListener(): NendAdNativeMediaViewListener {
        if (mediaViewListener == null) {
            mediaViewListener = object : NendAdNativeMediaViewListener {

                override fun onCloseFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onCloseFullScreen")
                }

                override fun onCompletePlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onCompletePlay")

                    // The flag makes completion be reported once even if onCompletePlay fires
                    // repeatedly.
                    if (!isMovieFinishNotified()) {
                        notifyMovieFinish(true)
                        setMovieFinishNotified(true)
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onError errorCode: $errorCode, errorMessage: $errorMessage")

                    // Playback errors are reported as a load failure without the Nend error code.
                    notifyLoadFail(AdNetworkError(adNetworkKey))
                }

                override fun onOpenFullScreen(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onOpenFullScreen")
                }

                override fun onStartPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onStartPlay")

                    // mIsPlaying makes start be reported only on the first onStartPlay.
                    if (!mIsPlaying) {
                        notifyMovieStart()
                        mIsPlaying = true
                    }
                }

                override fun onStopPlay(nendAdNativeMediaView: NendAdNativeMediaView) {
                    LogUtil.debug("adfurikun", "${logPrefix()}: NendAdNativeMediaViewListener.onStopPlay")
                }
            }
        }

        return mediaViewListener!!
    }
}
