/*
 * Adapts one ad network's SDK to the worker base class, serving either a full-screen interstitial
 * or a rewarded ad depending on isInterstitial. initWorker reads frame_id into zidStr, and preload
 * uses it to build the matching SDK object with a cached listener and stores it. isPrepared asks
 * that stored object whether it can show, and play shows it on the current activity. SDK callbacks
 * are forwarded to the base class's notify and playback methods, and a close also calls releaseAd.
 * destroy drops both ad objects and both listeners, so later preloads create new ones.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import net.zucks.listener.AdFullscreenInterstitialListener
import net.zucks.sdk.rewardedad.ZucksRewardedAd
import net.zucks.sdk.rewardedad.ZucksRewardedAdException
import net.zucks.view.AdFullscreenInterstitial

/**
 * adNetworkKey is passed into every load-failure report and AdNetworkError this worker produces.
 */
class AdNetworkWorker_Zucks(override val adNetworkKey: String) : AdNetworkWorker() {

    override fun getAdNetworkName(): String {
        return "Zucks"
    }

    /**
     * Each preload sets only one of rewardedAd or interstitialAd, chosen by isInterstitial.
     */
    private var rewardedAd : ZucksRewardedAd? = null
    private var rewardedListener : ZucksRewardedAd.Listener? = null
    private var interstitialAd : AdFullscreenInterstitial? = null
    private var interstitialListener : AdFullscreenInterstitialListener? = null
    /**
     * Holds the frame_id from params; it stays empty when the key is missing, and preload then
     * does nothing.
     */
    private var zidStr: String = ""

    /**
     * Builds the listener on first use and returns the same instance on later preloads until
     * destroy clears it, so every new AdFullscreenInterstitial shares one callbacks object.
     */
    private fun getInterstitialListener(): AdFullscreenInterstitialListener {
        if (interstitialListener == null) {
            interstitialListener = object : AdFullscreenInterstitialListener() {
                override fun onCancelDisplayRate() {
                    super.onCancelDisplayRate()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onCancelDisplayRate")
                }

                override fun onCloseAd() {
                    super.onCloseAd()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onCloseAd")
                    // The interstitial has no separate reward callback, so closing counts as
                    // completed playback, reported before the close notification.
                    onPlaybackCompleted()
                    notifyAdClose()
                    releaseAd()
                }

                override fun onLoadFailure(e: Exception?) {
                    super.onLoadFailure(e)
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onLoadFailure")
                    // This callback gives no error code, so 0 is reported, unlike the rewarded
                    // path, which passes error.code.
                    sendLoadFail(adNetworkKey, 0, null, true)

                    notifyLoadError(AdNetworkError(adNetworkKey))
                }

                override fun onReceiveAd() {
                    super.onReceiveAd()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onReceiveAd")
                    notifyPrepareSuccess()
                }

                override fun onShowAd() {
                    super.onShowAd()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onShowAd")
                    onPlaybackStarted()
                }

                override fun onShowFailure(e: Exception?) {
                    super.onShowFailure(e)
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onShowFailure")
                    notifyFailedPlaying()
                }

                override fun onTapAd() {
                    super.onTapAd()
                    LogUtil.detail("adfurikun", "${getLogTag()}: AdFullscreenInterstitialListener.onTapAd")
                }
            }
        }
        return interstitialListener!!
    }

    /**
     * Cached the same way as the interstitial listener and reset only by destroy.
     */
    private fun getRewardedListener(): ZucksRewardedAd.Listener {
        if (rewardedListener == null) {
            rewardedListener = object : ZucksRewardedAd.Listener {
                override fun onClicked(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onClicked")
                }

                override fun onClosed(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onClosed")
                    // Completion is not reported here, so a rewarded ad closed before
                    // onShouldReward reports a close with no completion.
                    notifyAdClose()
                    releaseAd()
                }

                override fun onLoadFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onLoadFailed code: ${error.code}")
                    sendLoadFail(adNetworkKey, error.code, null, true)

                    notifyLoadError(AdNetworkError(adNetworkKey, error.code))
                }

                override fun onLoaded(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onLoaded")
                    notifyPrepareSuccess()
                }

                override fun onOpened(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onOpened")
                }

                override fun onPlaybackFailed(ad: ZucksRewardedAd, error: ZucksRewardedAdException) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onPlaybackFailed code: ${error.code}")
                    notifyFailedPlaying(error.code)
                }

                override fun onShouldReward(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onShouldReward")
                    // This reward callback is the only place the rewarded path reports completed
                    // playback.
                    onPlaybackCompleted()
                }

                override fun onStarted(ad: ZucksRewardedAd) {
                    LogUtil.detail("adfurikun", "${getLogTag()}: ZucksRewardedAd.Listener.onStarted")
                    onPlaybackStarted()
                }
            }
        }
        return rewardedListener!!
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun destroy() {
        super.destroy()
        rewardedAd = null
        rewardedListener = null
        // The interstitial is dismissed before the reference is dropped, so one still on screen is
        // taken down.
        interstitialAd?.dismiss()
        interstitialAd = null
        interstitialListener = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogTag()}: init")
        // A null params bundle or a missing key both give "", which the blank check below treats
        // as a failed init.
        zidStr = getParams()?.getString("frame_id") ?: ""

        // isBlank also rejects a whitespace-only id; zidStr stays blank, so later preload calls
        // return early.
        if (zidStr.isBlank()) {
            val error = "${getLogTag()}: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", error)
            notifyInitError(error)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        // Returns false when options is null, when the frame_id check fails, or when the check
        // throws.
        return options?.let {
            try {
                this.isAdNetworkParamsValid(options.getString("frame_id"))
            } catch (e: Exception) {
                false
            }
        } ?: false
    }

    override fun isPrepared(): Boolean {
        // Before the first preload the ad object is null, so this is false; for example, a
        // rewarded worker that was never preloaded gives false.
        var canShow = if (isInterstitial) {
            interstitialAd?.isLoaded ?: false
        } else {
            rewardedAd?.isAvailable ?: false
        }
        LogUtil.debug("adfurikun", "${getLogTag()}: try isPrepared: $canShow")
        return canShow
    }

    override fun play() {
        super.play()

        // With no current activity it returns here, after super.play() has run but before
        // mIsPlaying is set.
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        if (isInterstitial) {
            interstitialAd?.show()
        } else {
            rewardedAd?.show(activity)
        }
        // Set even when the ad object is null, because the safe calls above then skip show
        // silently.
        mIsPlaying = true
    }

    override fun preload() {
        // Repeat calls are skipped while a load is in progress, so each load has only one ad
        // object.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${getLogTag()}: preload - already loading... skip")
            return
        }

        if (zidStr.isBlank()) {
            return
        }
        val activity = AdfurikunSdk.getCurrentActivity() ?: return

        if (isInterstitial) {
            // The interstitial takes the activity in its constructor, while the rewarded ad takes
            // it in load(activity).
            val adFullscreenInterstitial = AdFullscreenInterstitial(activity, zidStr, getInterstitialListener())
            // super.preload runs after the SDK object is built and before load starts, in both
            // branches.
            super.preload()

            adFullscreenInterstitial.load()
            interstitialAd = adFullscreenInterstitial
        } else {
            val listener = getRewardedListener()
            val adFullscreen = ZucksRewardedAd(zidStr, listener)
            super.preload()

            adFullscreen.load(activity)
            rewardedAd = adFullscreen
        }
    }
}
