/*
 * Adapts a Vungle banner or MREC to the BannerWorker lifecycle. initWorker checks application_id
 * and placement_reference_id, passes child-directed and consent settings to Vungle, and starts
 * Vungle.init when Vungle reports it is not initialized. preload resets the retry counter and
 * calls loadAd, which retries every 3 seconds on the main thread while Vungle is not initialized
 * or a load is running, then loads the banner and, on success, fetches the VungleBanner view that
 * play later renders. mIsLoading spans each load and is cleared in both load callbacks, while
 * isPrepared depends only on whether a banner has been obtained.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class BannerWorker_Vungle(override val adNetworkKey: String) : BannerWorker() {

    /**
     * Set only in onAdLoad; isPrepared, play, getNativeAdView and destroy all read it.
     */
    @Suppress("DEPRECATION")
    private var banner: VungleBanner? = null
    private var adConfig: AdConfig? = null
    /**
     * Copied from extras in initWorker; loadAd returns early while it is null.
     */
    private var placementId: String? = null

    override val adNetworkName: String
        get() = "Vungle"

    override val isProvideTestMode: Boolean
        get() = false

    /**
     * The retry goes through loadAd's checks again, so a retry queued behind a running load waits
     * until that load has ended.
     */
    private fun retryLoad(baseWorker: BannerWorker_Vungle) {
        loadAd()
    }

    private fun loadAd() {
        // Either condition defers the load: a load requested before Vungle finishes init, or one
        // requested over a running load, becomes a delayed retry instead.
        if (!Vungle.isInitialized() || mIsLoading) {
            // 3秒ごとにリトライし、タイムアウトを超えたら諦める
            if (mRetryCount * 3000L >= mRetryTimeout * 1000L) {
                LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
                return
            }

            mRetryCount++
            AdfurikunSdk.runOnMainThread(Runnable { retryLoad(this) }, 3000L)
            LogUtil.detail("adfurikun", "${logPrefix()}: !isInitialized() Retry")
            return
        }

        // Shadows the field with a non-null local that the callbacks below capture.
        val placementId = placementId ?: return
        super.preload()
        // Set before loadBanner so a preload arriving during the load is deferred by the check
        // above.
        mIsLoading = true

        // Kept because inside the callback object this refers to the callback, and the ad info
        // needs the worker.
        val bannerAdnwKey = this
        // The same config is passed to loadBanner and getBanner so the fetched view matches the
        // loaded size.
        val config = BannerAdConfig(if (isRectangle) AdConfig.AdSize.VUNGLE_MREC else AdConfig.AdSize.BANNER)
        Banners.loadBanner(placementId, config, object : LoadAdCallback {
            override fun onAdLoad(placementReferenceId: String) {
                mIsLoading = false
                // Of the play callbacks only onAdClick reaches the worker, as notifyClick; onError
                // is only logged and the rest do nothing.
                banner = Banners.getBanner(
                        placementId, config, object : PlayAdCallback {
                            override fun creativeId(creativeId: String?) {
                            }

                            override fun onAdStart(id: String?) {
                            }

                            @Deprecated("Deprecated in Java")
                            override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {
                            }

                            override fun onAdEnd(id: String?) {
                            }

                            override fun onAdClick(id: String?) {
                                LogUtil.debug("adfurikun", "${logPrefix()}: PlayAdCallback.onAdClick")
                                notifyClick()
                            }

                            override fun onAdRewarded(id: String?) {
                            }

                            override fun onAdLeftApplication(id: String?) {
                            }

                            override fun onError(id: String?, exception: VungleException?) {
                                LogUtil.debug_e("adfurikun", "${logPrefix()}: PlayAdCallback.onError")
                            }

                            override fun onAdViewed(id: String?) {
                            }
                        }
                )

                val baseInfo = if (isRectangle) {
                    AdfurikunRectangleAdInfo(bannerAdnwKey, adNetworkKey, placementId)
                } else {
                    AdfurikunBannerAdInfo(bannerAdnwKey, adNetworkKey, placementId)
                }
                baseInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                notifyLoadSuccess(baseInfo)

                LogUtil.debug("adfurikun", "${logPrefix()}: LoadAdCallback.onAdLoad placementReferenceId:$placementReferenceId")
            }

            override fun onError(placementReferenceId: String, throwable: VungleException?) {
                mIsLoading = false
                LogUtil.debug_e("adfurikun", "${logPrefix()}: LoadAdCallback.onError placementReferenceId:$placementReferenceId")
                LogUtil.debug_e("adfurikun", throwable.toString())
                // A null exception is reported with code 0 and a null message.
                handleLoadFail(adNetworkKey, throwable?.exceptionCode ?: 0, throwable?.localizedMessage)
            }
        })
    }

    override fun destroy() {
        super.destroy()

        banner?.destroyAd()
    }

    override fun getNativeAdView(): View? {
        return banner
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        val applicationContext = AdfurikunSdk.appContext
        applicationContext?.let { context ->

            val applicationId = extras?.getString("application_id")
            // Only a null application_id is rejected here, while the placement id below must also
            // be non-blank.
            if (applicationId == null) {
                val message = "${logPrefix()}: init is failed. application_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
                return
            }

            placementId = extras?.getString("placement_reference_id")
            if (placementId.isNullOrBlank()) {
                val message = "${logPrefix()}: init is failed. placement_id is empty"
                LogUtil.debug("adfurikun", message)
                notifyInitFail(message)
                return
            }

            // NoSuchMethodError is caught so that a linked Vungle SDK lacking these privacy
            // methods skips them and init still proceeds.
            try {
                val options = AdfurikunMovieOptions
                // isChildDirected wins when it is true; otherwise a non-null families-policy value
                // replaces it. Example: isChildDirected false with isGoogleFamiliesPolicy true
                // gives true; both null stays null, so no COPPA status is sent.
                val isChildDirected: Boolean? = options.isChildDirected.let {
                    val isGoogleFamiliesPolicy: Boolean? = options.isGoogleFamiliesPolicy
                    if (isGoogleFamiliesPolicy != null && it != true) {
                        // isChildDirected が true でない場合は Google Families Policy の設定を使う
                        isGoogleFamiliesPolicy
                    }
                    else {
                        it
                    }
                }
                isChildDirected?.let { Vungle.updateUserCoppaStatus(it) }
                // Consent is sent only when hasUserConsent is set: true maps to OPTED_IN and false
                // to OPTED_OUT.
                options.hasUserConsent?.let {
                    if (it) {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "3.19.0")
                    }
                    else {
                        Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "3.19.0")
                    }
                }
            }
            catch (ignored: NoSuchMethodError) {
            }
            if (!Vungle.isInitialized()) {
                // The state is marked INITIALIZING before init and reset to NOTHING in each of the
                // three InitCallback methods, whichever Vungle calls.
                FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.INITIALIZING)
                Vungle.init(applicationId, context,
                        object : InitCallback {
                            override fun onSuccess() {
                                FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${logPrefix()}: InitCallback.onSuccess")
                                adConfig = AdConfig()
                                adConfig?.apply {
                                    setBackButtonImmediatelyEnabled(false)
                                    setImmersiveMode(true)
                                }
                            }

                            override fun onError(throwable: VungleException?) {
                                FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug_e("adfurikun", "${logPrefix()}: InitCallback.onError, reason: ${throwable?.localizedMessage}")
                            }

                            override fun onAutoCacheAdAvailable(placementReferenceId: String) {
                                FileUtil.saveAdnwState(sdkContext, adNetworkKey, FileUtil.AdnwState.NOTHING)
                                LogUtil.debug("adfurikun", "${logPrefix()}: InitCallback.onAutoCacheAdAvailable")
                            }
                        })
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var isOK = false
        if (options != null) {
            try {
                isOK = isAdNetworkParamsValid(options.getString("application_id"))
                        && isAdNetworkParamsValid(options.getString("placement_reference_id"))
            } catch (ignored: Exception) {
            }

        }
        return isOK
    }

    override fun isPrepared(): Boolean {
        val prepared = banner != null
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        if (banner == null) {
            notifyMovieFailed(
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE)
            )
        } else if (!isPlaying) {
            // 複数呼ばれないようにする
            setPlaying(true)
            // The banner fetched in onAdLoad draws its content only here, once per playing state.
            banner?.renderAd()
            createViewableChecker()
        }
    }

    override fun preload() {
        // Resetting here gives each preload the full retry budget; retries scheduled by loadAd
        // call loadAd directly and keep counting.
        mRetryCount = 0
        loadAd()
    }
}
