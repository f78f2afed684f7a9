/*
 * Adapts a Zucks banner to the BannerWorker lifecycle. initWorker needs a non-blank frame_id and a
 * current activity, then builds an AdBanner with a cached listener and wraps it in a FrameLayout,
 * which getNativeAdView hands out. preload triggers the banner's load, and the listener reports
 * clicks, a fixed no-fill failure or success; success also sets hasReceivedAd, which isPrepared
 * requires along with the banner. destroy releases the banner, empties the container and drops the
 * listener.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import net.zucks.listener.AdBannerListener
import net.zucks.view.AdBanner

class BannerWorker_Zucks(override val adNetworkKey: String) : BannerWorker() {

    private var container: FrameLayout? = null
    private var adBanner: AdBanner? = null
    private var bannerListener: AdBannerListener? = null
    /**
     * Set in onReceiveAd and not reset in this class, so after the first received ad isPrepared
     * stays true while adBanner exists.
     */
    private var hasReceivedAd: Boolean = false
    /**
     * Empty until initWorker reads frame_id; the ad info objects are built with its current value.
     */
    private var frameId: String = ""

    override val adNetworkName: String
        get() = "Zucks"

    override val isProvideTestMode: Boolean
        get() = false

    private val adBannerListener: AdBannerListener
        get() {
            // Built on first read and cached; since destroy clears bannerListener, a later read
            // builds a new one.
            if (bannerListener == null) {
                bannerListener = object : AdBannerListener() {
                    override fun onBackApplication(banner: AdBanner) {
                        super.onBackApplication(banner)
                        // バナーがクリックされたとき
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onBackApplication")
                        notifyClick()
                    }

                    override fun onFailure(banner: AdBanner, e: Exception) {
                        super.onFailure(banner, e)
                        // 広告の取得に失敗したとき
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onFailure")
                        // The failure is always reported as no fill; the exception e is passed
                        // only to the superclass handler.
                        sendLoadFail(adNetworkKey, errorMessage = "no fill")
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = "no fill"))
                    }

                    override fun onReceiveAd(banner: AdBanner) {
                        super.onReceiveAd(banner)
                        // 広告の取得に成功したとき
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onReceiveAd")
                        val baseInfo = if (isRectangle) {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Zucks, adNetworkKey, frameId)
                        }
                        else {
                            AdfurikunBannerAdInfo(this@BannerWorker_Zucks, adNetworkKey, frameId)
                        }
                        notifyLoadSuccess(baseInfo)
                        hasReceivedAd = true
                    }

                    override fun onTapAd(banner: AdBanner) {
                        super.onTapAd(banner)
                        // バナーがタップされたとき
                        LogUtil.detail("adfurikun", "${logPrefix()}: AdBannerListener.onTapAd")
                    }
                }
            }
            return bannerListener!!
        }

    override fun destroy() {
        super.destroy()

        adBanner?.destroy()
        adBanner = null
        container?.removeAllViews()
        container = null
        bannerListener = null
    }

    override fun getNativeAdView(): View? {
        return container
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        // A missing key becomes an empty string, so one isBlank check covers both missing and
        // blank values.
        frameId = extras?.getString("frame_id") ?: ""
        if (frameId.isBlank()) {
            val message = "${logPrefix()}: init is failed. frame_id is empty"
            LogUtil.debug_e("adfurikun", message)
            notifyInitFail(message)
            return
        }
        // Without a current activity init ends silently: no banner is built and notifyInitFail is
        // not called, so preload will return early.
        val activity = AdfurikunSdk.currentActivity ?: return

        adBanner = AdBanner(activity, frameId, adBannerListener)
        // getNativeAdView returns this wrapper rather than the AdBanner itself.
        container = FrameLayout(activity).also {
            it.addView(adBanner)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        var isOK = false
        if (options != null) {
            try {
                // Only frame_id is checked; a null bundle or an exception leaves the result false.
                isOK = isAdNetworkParamsValid(options.getString("frame_id"))
            } catch (ignored: Exception) {
            }

        }
        return isOK
    }

    override fun isPrepared(): Boolean {
        val prepared = adBanner != null && hasReceivedAd
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun play() {
        if (adBanner == null) {
            notifyMovieFailed(
                    AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.PLAYER_ITEM_PLAY_FAILURE)
            )
        } else if (!isPlaying) {
            // 複数呼ばれないようにする
            setPlaying(true)
            createViewableChecker()
        }
    }

    override fun preload() {
        // mIsLoading is read here but not set in this class; a preload during a running load is
        // skipped.
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${logPrefix()}: preload - already loading... skip")
            return
        }
        // 広告ビューが未生成なら何もしない
        adBanner ?: return
        // super.preload runs only when a banner exists, immediately before its load starts.
        super.preload()
        adBanner?.load()
    }
}
