/*
 * Wraps an AdMob or Google Ad Manager banner as a RectangleWorker, choosing at init between an
 * AdMobHighBanner and an AdMobLowerBanner according to Util.isAdMobHighVersion. initWorker reads
 * ad_unit_id, writes the child-directed and families settings into the global MobileAds request
 * configuration, and creates the chosen banner with a lazily built listener. preload loads that
 * banner with the current activity and custom event extras, and the listener forwards clicks,
 * failures and successes to the base class. useHighBanner decides which banner isPrepared and
 * getNativeAdView read, while pause, resume and destroy act on both.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View

import com.five_corp.ad.FiveAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

class RectangleWorker_AdMob(override val adNetworkKey: String) : RectangleWorker() {

    companion object {
        const val KEY_AD_UNIT_ID = "ad_unit_id"
    }

    private var adUnitId: String? = null
    private var highBanner: AdMobHighBanner? = null
    private var highBannerListener: AdMobHighBannerListener? = null
    private var lowerBanner: AdMobLowerBanner? = null
    private var lowerBannerListener: AdMobLowerBannerListener? = null

    /**
     * Set at the start of initWorker; until then it is false, so the lower banner fields are read.
     */
    private var useHighBanner: Boolean = false

    private fun getHighBannerListener(): AdMobHighBannerListener {
        if (highBannerListener == null) {
            highBannerListener = object : AdMobHighBannerListener {
                override fun onClick() {
                    LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onClick")
                    notifyClick()
                }

                override fun onLoadFail(errorCode: Int, message: String) {
                    LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onLoadFail errorCode=$errorCode, message=$message")
                    notifyLoadFail(AdNetworkError(
                        adNetworkKey,
                        errorCode,
                        message
                    ))
                }

                override fun onLoadSuccess() {
                    LogUtil.debug("adfurikun", "${logPrefix()} HighBannerListener.onLoadSuccess")
                    notifyLoadSuccess(AdfurikunRectangleAdInfo(
                        this@RectangleWorker_AdMob,
                        adNetworkKey,
                        adUnitId
                    ))
                }
            }
        }

        return highBannerListener!!
    }

    private fun getLowerBannerListener(): AdMobLowerBannerListener {
        if (lowerBannerListener == null) {
            lowerBannerListener = object : AdMobLowerBannerListener {
                override fun onClick() {
                    LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onClick")
                    notifyClick()
                }

                override fun onLoadFail(error: Int) {
                    LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onLoadFail errorCode=$error")
                    notifyLoadFail(AdNetworkError(
                        adNetworkKey,
                        error
                    ))
                }

                override fun onLoadSuccess() {
                    LogUtil.debug("adfurikun", "${logPrefix()} LowerBannerListener.onLoadSuccess")
                    notifyLoadSuccess(AdfurikunRectangleAdInfo(
                        this@RectangleWorker_AdMob,
                        adNetworkKey,
                        adUnitId
                    ))
                }
            }
        }

        return lowerBannerListener!!
    }

    override fun getAdNetworkName(): String {
        // Key "6060" is named Google Ads Manager; every other key is named AdMob.
        return if ("6060" == adNetworkKey) { "Google Ads Manager" } else { "AdMob" }
    }

    override fun isPrepared(): Boolean {
        if (useHighBanner) {
            return highBanner?.isPrepared ?: false
        } else {
            return lowerBanner?.isPrepared ?: false
        }
    }

    public override fun getNativeAdView(): View? {
        if (useHighBanner) {
            return highBanner?.bannerView
        } else {
            return lowerBanner?.bannerView
        }
    }

    public override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        useHighBanner = Util.isAdMobHighVersion()
        // useHighBanner is already set, but without a current activity no banner is created, so
        // preload loads nothing.
        AdfurikunSdk.getCurrentActivity() ?: return
        adUnitId = getOptions()?.getString(KEY_AD_UNIT_ID)

        // A blank unit id only logs an error; no failure notification is sent, and no banner is
        // created.
        if (adUnitId.isNullOrBlank()) {
            LogUtil.debug_e("adfurikun", "${logPrefix()}: init is failed. ad_unit_id is empty")
            return
        }

        val configuration = MobileAds.getRequestConfiguration().toBuilder()
        var configured: RequestConfiguration.Builder? = null

        // null maps to -1 (unspecified), true to 1 and false to 0, matching the
        // RequestConfiguration child-directed tag values.
        when (AdfurikunMovieOptions.isChildDirected) {
            null -> configuration.setTagForChildDirectedTreatment(-1)
            else -> configuration.setTagForChildDirectedTreatment(when(AdfurikunMovieOptions.isChildDirected) { true -> 1; else -> 0 })
        }
        when (AdfurikunMovieOptions.isGoogleFamiliesPolicy) {
            null -> {}
            else -> {
                val family = when (AdfurikunMovieOptions.isGoogleFamiliesPolicy) {
                    true -> 1
                    else -> 0
                }
                // The families value overrides the child tag only when child-directed isn't true.
                // For example, child false and families true give tag 1 with rating G; child true
                // and families false keep tag 1 with rating unspecified.
                if (AdfurikunMovieOptions.isChildDirected != true) {
                    configuration.setTagForChildDirectedTreatment(family)
                }
                // configured becomes non-null whenever a families policy is set, which skips the
                // fallback below.
                configured = configuration.setMaxAdContentRating(when (family) {
                    1 -> RequestConfiguration.MAX_AD_CONTENT_RATING_G
                    else -> RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED
                })
            }
        }

        // Without a families policy the content rating stays unspecified
        configured ?: configuration.let {
            // The let result is discarded; its calls change the same builder that is built next.
            if (AdfurikunMovieOptions.isChildDirected == null) { it.setTagForChildDirectedTreatment(-1) }
            it.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED)
        }

        // Replaces the process-wide configuration used by every later MobileAds request.
        MobileAds.setRequestConfiguration(configuration.build())

        if (useHighBanner) {
            highBanner = AdMobHighBanner().apply {
                listener = getHighBannerListener()
            }
        } else {
            lowerBanner = AdMobLowerBanner().apply {
                listener = getLowerBannerListener()
            }
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        try {
            val adUnitId = options?.getString(KEY_AD_UNIT_ID) ?: return false

            return isAdNetworkParamsValid(adUnitId)
        } catch (e: Exception) {
            return false
        }
    }

    override fun isProvideTestMode(): Boolean {
        return true
    }

    override fun play() {
        super.play()
        // The viewable checker is created only after the base play has run.
        createViewableChecker()
    }

    override fun preload() {
        super.preload()

        // isHigh is true only when the extras contain the DfpFive adapter value and FiveAd is
        // initialized; missing extras or any exception give false.
        val isHigh = try {
            getCustomEventExtras()?.let {
                DfpFiveCustomEventAdapter.isContainsValue(it) && FiveAd.isInitialized()
            } ?: false
        } catch (e: Exception) {
            false
        }

        // Only the banner chosen in initWorker exists, so only it is loaded; both branches pass
        // identical arguments.
        if (useHighBanner) {
            highBanner?.load(
                AdfurikunSdk.getCurrentActivity(),
                adUnitId,
                true,
                isHigh,
                DfpFiveCustomEventAdapter::class.java,
                getCustomEventExtras(),
                AdfurikunMovieOptions.getHasUserConsent()
            )
        } else {
            lowerBanner?.load(
                AdfurikunSdk.getCurrentActivity(),
                adUnitId,
                true,
                isHigh,
                DfpFiveCustomEventAdapter::class.java,
                getCustomEventExtras(),
                AdfurikunMovieOptions.getHasUserConsent()
            )
        }
    }

    override fun pause() {
        super.pause()
        // Both calls are null-safe because only one of the banners is ever created.
        lowerBanner?.pause()
        highBanner?.pause()
    }

    override fun resume() {
        super.resume()
        lowerBanner?.resume()
        highBanner?.resume()
    }

    public override fun destroy() {
        super.destroy()
        highBanner?.destroy()
        highBanner = null
        lowerBanner?.destroy()
        lowerBanner = null
        // Listeners are cleared so a later initWorker builds fresh ones.
        highBannerListener = null
        lowerBannerListener = null
    }
}
