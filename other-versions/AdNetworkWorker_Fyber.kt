/*
 * Adapts an ad SDK's fullscreen ad spot to the AdNetworkWorker base class. initWorker reads app_id
 * and placement_id, applies privacy flags and starts the SDK. preload builds a new spot with a
 * fullscreen unit controller and a video content controller, then requests an ad whose result
 * arrives on the request listener. play attaches event, video and, for rewarded ads, reward
 * listeners to the selected controller and shows it. Listeners are built on first use and cached
 * in fields, and releaseAds destroys the spot and controllers and clears those caches, so the
 * cycle must run again through preload before the next play.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.fyber.inneractive.sdk.external.VideoContentListener

class AdNetworkWorker_Fyber(adNetworkKey: String) : AdNetworkWorker() {
    private val mNetworkKey = adNetworkKey
    private var mSpot: InneractiveAdSpot? = null
    /**
     * Filled only by initWorker; a preload before a successful init requests with the empty
     * string.
     */
    private var mPlacementId: String = ""
    /**
     * Added to the unit controller in preload; play later attaches the video listener to it.
     */
    private var mVideoController: InneractiveFullscreenVideoContentController? = null
    private var mRequestListener: InneractiveAdSpot.RequestListener? = null

    // Fullscreen Ads Listeners:
    private var mEventsListener: InneractiveFullscreenAdEventsListener? = null
    private var mVideoContentListener: VideoContentListener? = null
    private var mRewardedListener: InneractiveFullScreenAdRewardedListener? = null

    /**
     * Returns the cached listener, or builds one and stores it through also, so repeated play
     * calls reuse one instance until releaseAds sets the field back to null.
     */
    private fun getEventsListener(): InneractiveFullscreenAdEventsListener {
        return mEventsListener
                ?: object : InneractiveFullscreenAdEventsListener {

                    override fun onAdImpression(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdImpression adSpotId: ${adSpot?.requestedSpotId}")
                        // An impression is what reports the start of playback.
                        notifyStartPlaying()
                    }

                    override fun onAdClicked(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdClicked adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdWillOpenExternalApp(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillOpenExternalApp adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdWillCloseInternalBrowser(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdWillCloseInternalBrowser adSpotId: ${adSpot?.requestedSpotId}")
                    }

                    override fun onAdEnteredErrorState(adSpot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdEnteredErrorState adSpotId: ${adSpot?.requestedSpotId}, message: ${error?.message}")
                    }

                    // Dismissal ends the cycle: close and after-close are sent first, then the
                    // spot, controllers and every cached listener are released, including this
                    // one.
                    override fun onAdDismissed(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullscreenAdEventsListener.onAdDismissed adSpotId: ${adSpot?.requestedSpotId}")
                        notifyAdClose()
                        notifyAfterClose()
                        releaseAds()
                    }
                }.also { mEventsListener = it }
    }

    private fun getVideoContentListener(): VideoContentListener {
        return mVideoContentListener
                ?: object : VideoContentListener {

                    // Progress ticks are ignored; only errors and completion are forwarded.
                    override fun onProgress(totalDurationInMsec: Int, positionInMsec: Int) {
                    }

                    override fun onPlayerError() {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: VideoContentListener.onPlayerError")
                        notifyFailedPlaying()
                    }

                    override fun onCompleted() {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: VideoContentListener.onCompleted")
                        notifyFinishPlaying()
                    }

                }.also { mVideoContentListener = it }
    }

    /**
     * Only logs the spot id; the finish of playback is reported by the video listener's
     * onCompleted.
     */
    private fun getRewardedListener(): InneractiveFullScreenAdRewardedListener {
        return mRewardedListener
                ?: InneractiveFullScreenAdRewardedListener {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: InneractiveFullScreenAdRewardedListener.onAdRewarded adSpotId: ${it?.requestedSpotId}")
                }.also { mRewardedListener = it }
    }
    // Fullscreen Ads Listeners.

    private fun getRequestListener(): InneractiveAdSpot.RequestListener {
        return mRequestListener
                ?: object : InneractiveAdSpot.RequestListener {
                    override fun onInneractiveSuccessfulAdRequest(adSpot: InneractiveAdSpot?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: RequestListener.onInneractiveSuccessfulAdRequest adSpotId: ${adSpot?.requestedSpotId}")
                        notifyPrepareSuccess()
                    }

                    // A failure is reported twice, to sendLoadFail marked as retryable and to
                    // notifyLoadFail; the code name is null when the SDK passes no error code.
                    override fun onInneractiveFailedAdRequest(adSpot: InneractiveAdSpot?, errorCode: InneractiveErrorCode?) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: RequestListener.onInneractiveFailedAdRequest adSpotId: ${adSpot?.requestedSpotId}, errorCode: ${errorCode?.name}")
                        sendLoadFail(getAdNetworkKey(), errorCode = errorCode?.name, isRetry = true)
                        notifyLoadFail(AdNetworkError(getAdNetworkKey(), errorCode = errorCode?.name))
                    }
                }.also { mRequestListener = it }
    }

    /**
     * Destroys the video controller before the spot, then nulls every field so the getters build
     * fresh listeners. With nothing loaded, the null-safe calls do nothing and only the fields are
     * cleared.
     */
    private fun releaseAds() {
        mVideoController?.destroy()
        mVideoController = null

        mSpot?.destroy()
        mSpot = null

        mRequestListener = null
        mEventsListener = null
        mVideoContentListener = null
        mRewardedListener = null
    }

    /**
     * Base cleanup runs first, then the SDK objects held here are released.
     */
    override fun destroy() {
        super.destroy()
        releaseAds()
    }

    override fun getAdNetworkName(): String {
        return "Fyber"
    }

    override fun getAdNetworkKey(): String {
        return mNetworkKey
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: fyber init")

        // Without an app context, init returns without any failure notification.
        val context = AdfurikunSdk.appContext ?: return

        val appId = getAdNetworkOptions()?.getString("app_id")
        val placementId = getAdNetworkOptions()?.getString("placement_id")

        // A missing or blank value for either key, for example placement_id "  ", reports init
        // failure with this message and returns before mPlacementId is set or the SDK is
        // initialized.
        if (appId.isNullOrBlank() || placementId.isNullOrBlank()) {
            "${getLogPrefix()}: init is failed. app_id or spot_id is empty".also {
                LogUtil.debug("adfurikun", it)
                notifyInitFailed(it)
                return
            }
        }

        mPlacementId = placementId ?: ""

        // COPPA
        if (AdfurikunMovieOptions.isChildDirected == true) {
            // Applied only when the flag is exactly true; false or null leaves the SDK setting
            // untouched.
            InneractiveAdManager.currentAudienceAppliesToCoppa()
        }

        // Google Play Families Policy
        try {
            // Any exception from this call is swallowed, so init goes on.
            if (AdfurikunMovieOptions.isGoogleFamiliesPolicy == true) {
                InneractiveAdManager.currentAudienceIsAChild()
            }
        } catch (e: Exception) {
            // ignore
        }

        // GDPR
        AdfurikunMovieOptions.hasUserConsent?.also {
            // A non-null consent value is passed on; also returns that value, so the elvis branch
            // runs only when hasUserConsent is null and clears stored consent data.
            InneractiveAdManager.setGdprConsent(it)
        } ?: InneractiveAdManager.clearGdprConsentData()

        // The completion callback only logs its status; the worker does not wait for it before
        // preload.
        InneractiveAdManager.initialize(context, appId, OnFyberMarketplaceInitializedListener {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: OnFyberMarketplaceInitializedListener.onFyberMarketplaceInitialized status: ${it.name}")
        })
    }

    /**
     * True only when both app_id and placement_id pass isAdNetworkParamsValid; a null bundle or an
     * exception while reading gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options?.also {
            try {
                if (isAdNetworkParamsValid(it.getString("app_id")) &&
                        isAdNetworkParamsValid(it.getString("placement_id"))) {
                    return true
                }
            } catch (e: Exception) {
            }
        }
        return false
    }

    override fun isPrepared(): Boolean {
        // Reflects the current spot only, so it is false after releaseAds or before any preload.
        val ret = mSpot?.isReady ?: false
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $ret")
        return ret
    }

    override fun play() {
        super.play()

        // Without a current activity nothing is shown, although super.play has already run.
        val activity = AdfurikunSdk.currentActivity ?: return

        // If there is no spot or the selected controller is not a fullscreen one, nothing below
        // runs and mIsPlaying is left as it was.
        val controller = mSpot?.selectedUnitController as? InneractiveFullscreenUnitController
        controller?.let {
            it.setEventsListener(getEventsListener())
            // The reward listener is attached only for rewarded placements.
            if (isRewarded()) {
                it.setRewardedListener(getRewardedListener())
            }
            mVideoController?.setEventsListener(getVideoContentListener())
            it.show(activity)
            // Set right after show is called, not when the impression callback arrives.
            mIsPlaying = true
        }
    }

    override fun preload() {
        // A second preload while mIsLoading is set is skipped, so a request in flight keeps its
        // spot and listeners.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }

        // The spot and controller of an earlier failed or unshown load are released first.
        releaseAds()
        mSpot = InneractiveAdSpotManager.get().createSpot()
        val controller = InneractiveFullscreenUnitController()
        mVideoController = InneractiveFullscreenVideoContentController().also {
            controller.addContentController(it)
        }
        // If no spot was created, return before super.preload.
        val spot = mSpot ?: return
        super.preload()
        // The unit controller, with its video controller already added, must be on the spot before
        // the request.
        spot.addUnitController(controller)

        // request an ad
        val request = InneractiveAdRequest(mPlacementId)
        // The listener is set before requestAd so the result callbacks reach this worker; the
        // request carries mPlacementId from init.
        spot.setRequestListener(getRequestListener())
        spot.requestAd(request)
    }
}
