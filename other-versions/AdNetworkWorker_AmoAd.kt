/*
 * Adapts the AMoAd interstitial video SDK to the AdNetworkWorker lifecycle. initWorker reads sid
 * and an optional tag, then initVideo obtains the shared video object for them and attaches a
 * listener. That listener reports load results, show, completion, dismissal and play failures back
 * to the base class. preload hops to the main thread before loading, and play shows the loaded
 * video with the application context; initWorker, play, destroy and the main-thread load each
 * return early when AdfurikunSdk.appContext is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.os.Bundle
import com.amoad.AMoAdInterstitialVideo
import com.amoad.AMoAdLogger
import com.amoad.AdResult

open class AdNetworkWorker_AmoAd(private val adNetworkKey: String) : AdNetworkWorker() {
    companion object {
        private const val SDK_VERSION = "5.2.22"
    }
    private var sid: String? = null
    private var interstitialVideo: AMoAdInterstitialVideo? = null

    /**
     * super.preload() runs only when a video object exists and is not yet loaded, so a loaded
     * video is neither reloaded nor marked as loading again.
     */
    private fun preloadOnMainThread() {
        val context = AdfurikunSdk.appContext?: return
        interstitialVideo?.run {
            if (!isLoaded) {
                super.preload()
                load(context)
            }
        }
    }

    override fun destroy() {
        super.destroy()
        val context = AdfurikunSdk.appContext?: return
        interstitialVideo?.run {
            dismiss(context)
        }
        interstitialVideo = null
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // Returns before reading options, so no failure is reported through f() when there is no
        // context.
        val context = AdfurikunSdk.appContext?: return
        // The tag may arrive as the literal string "null"
        val tag = getOptions()?.getString("tag")
            .let {
                if (it == "null") {
                    null
                } else {
                    it
                }
            }
        sid = getOptions()?.getString("sid")
        val sidValue = sid
        // A missing or blank sid fails init through f() and leaves interstitialVideo unset.
        if (sidValue.isNullOrBlank()) {
            val msg = "${getLogPrefix()}: init is failed. sid is empty"
            LogUtil.debug("adfurikun", msg)
            f(msg)
            return
        }

        // SDK logging follows the SDK-wide test-mode switch only.
        AMoAdLogger.getInstance().setEnabled(AdfurikunSdk.isAdNetworkTestMode())
        initVideo(context, sidValue, tag)

        mSdkVersion = SDK_VERSION
        LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        try {
            // Only sid is required; the tag is optional, and a null bundle or an exception while
            // reading gives false.
            return isAdNetworkParamsValid(options.getString("sid"))
        } catch (e:Exception) {
        }
        return false
    }

    override fun isPrepared(): Boolean {
        val isPrepared = interstitialVideo?.run {
            // A missing video object gives false; otherwise the video must be loaded and not
            // currently playing.
            isLoaded && !mIsPlaying
        } ?: false
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        val context = AdfurikunSdk.appContext?: return
        // Set before show() so isPrepared reports false while the video plays, and so onFailed
        // treats a failure as a play failure.
        mIsPlaying = true
        interstitialVideo?.show(context)
    }

    override fun preload() {
        // mIsLoading is checked here, before posting, so a duplicate call is dropped without
        // touching the main thread.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }

        // Without a main-thread handler nothing is posted and no load starts.
        val handler = AdfurikunSdk.mainThreadHandler?: return
        handler.post {
            preloadOnMainThread()
        }
    }

    private fun initVideo(context: Context, sid: String, tag: String?) {
        interstitialVideo = AMoAdInterstitialVideo.sharedInstance(context, sid, tag)
            .also {
                if (it == null) {
                    // Because also is inline, this return leaves initVideo itself, so a null
                    // shared instance is never assigned and no listener is attached.
                    return
                }

                // The cancellable flag is set to the inverse of r().
                it.setCancellable(!r())
                it.setListener(object : AMoAdInterstitialVideo.Listener {
                    override fun onClick(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onClick")
                    }

                    override fun onComplete(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onComplete")
                        // Guarded by k(), so repeated completions run u() and a(true) only while
                        // k() is false.
                        if(!k()) {
                            u()
                            a(true)
                        }
                    }

                    override fun onDismissed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onDismissed")
                        notifyAdClose()
                        t()
                    }

                    override fun onFailed(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onFailed")
                        // Failures while not playing are skipped here; load failures are reported
                        // through onLoad instead.
                        if (mIsPlaying) {
                            notifyFailedPlaying()
                            t()
                        }
                    }

                    override fun onLoad(amoadInterstitialVideo: AMoAdInterstitialVideo, result: AdResult) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: AMoAdInterstitialVideo.Listener().onLoad : ${result.name}")
                        when (result) {
                            // Failure and Empty are handled alike, the result name going into both
                            // the load-fail report and the error message; any other result is
                            // ignored.
                            AdResult.Failure, AdResult.Empty -> {
                                sendLoadFail(adNetworkKey, 0, "onLoad : ${result.name}", true)
                                a(AdNetworkError(adNetworkKey, null, "onLoad : ${result.name}"))
                            }
                            AdResult.Success -> {
                                notifyPrepareSuccess()
                            }
                            else -> {
                            }
                        }
                    }

                    override fun onShown(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onShown")
                        w()
                    }

                    override fun onStart(amoadInterstitialVideo: AMoAdInterstitialVideo) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()} AMoAdInterstitialVideo.Listener() onStart")
                    }
                })
            }
    }

    override fun getAdNetworkName(): String {
        return "AmoAd"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }
}
