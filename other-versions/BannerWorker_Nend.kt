/*
 * Adapts a Nend banner to the BannerWorker lifecycle: initWorker reads api_key and adspot_id from
 * extras, builds a NendAdView sized in dp and attaches one cached listener, and preload asks that
 * view to load. The listener turns Nend events into this worker's click, load-success and
 * load-failure notifications. In this class mIsLoading is cleared when a load starts and set when
 * an ad arrives, so isPrepared reports true once a view exists and an ad has been received. play
 * needs initWorker to have built the view first, otherwise it reports a play failure.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import net.nend.android.NendAdInformationListener
import net.nend.android.NendAdView

class BannerWorker_Nend(override val adNetworkKey: String) : BannerWorker() {

    private var adView: NendAdView? = null
    private var informationListener: NendAdInformationListener? = null

    override val adNetworkName: String
        get() = "Nend"

    override val isProvideTestMode: Boolean
        get() = false

    /**
     * Built on first access and kept in informationListener, so every later read returns the same
     * object; initWorker passes it to the view.
     */
    private val nendAdInformationListener: NendAdInformationListener
        get() {

            if (informationListener == null) {
                informationListener = object : NendAdInformationListener {
                    override fun onClick(nendAdView: NendAdView) {
                        // nend SDKにてバナーがクリックされた際に、呼ばれます。
                        LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onClick")
                        notifyClick()
                    }

                    override fun onDismissScreen(nendAdView: NendAdView) {
                        // 広告の詳細画面を閉じた際に、呼ばれます。
                        LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onDismissScreen")
                    }

                    override fun onFailedToReceiveAd(nendAdView: NendAdView) {
                        val nendError = nendAdView.nendError
                        // The error is read from the view that failed, and its message goes both
                        // to sendLoadFail and into the AdNetworkError passed to notifyLoadFail.
                        sendLoadFail(adNetworkKey, errorMessage = nendError.message)
                        notifyLoadFail(AdNetworkError(adNetworkKey, errorMessage = nendError.message))

                        LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onFailedToReceiveAd errorMessage=${nendError.message}")
                    }

                    override fun onInformationButtonClick(nendAdView: NendAdView) {
                        // nend SDKによって広告に表示されるインフォメーションアイコンをクリックしたときに、呼ばれます。
                        LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onInformationButtonClick")
                    }

                    override fun onReceiveAd(nendAdView: NendAdView) {
                        LogUtil.debug("adfurikun", "${logPrefix()}: NendAdInformationListener.onReceiveAd")
                        // Both info types are built with an empty third argument, and the media
                        // type is marked as Image before notifyLoadSuccess.
                        val baseInfo = if (isBannerSize) {
                            AdfurikunBannerAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                        }
                        else {
                            AdfurikunRectangleAdInfo(this@BannerWorker_Nend, adNetworkKey, "")
                        }
                        baseInfo.mediaTypeStatus = AdNetworkWorkerCommon.MediaType.Image.name
                        notifyLoadSuccess(baseInfo)
                        // Set after notifyLoadSuccess; isPrepared reads this flag, together with
                        // adView, as the sign that an ad is ready.
                        mIsLoading = true
                    }
                }
            }
            return informationListener!!
        }

    private fun loadAdIfReady() {
        // Without a current activity the call returns before super.preload, so no load starts and
        // mIsLoading keeps its old value.
        if (AdfurikunSdk.currentActivity == null) {
            return
        }
        super.preload()
        mIsLoading = false
        adView?.loadAd()
    }

    override fun destroy() {
        super.destroy()
        adView = null
    }

    override fun getNativeAdView(): View? {
        return adView
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${logPrefix()}: init")

        val context = AdfurikunSdk.appContext ?: return
        val apiKey = extras?.getString("api_key")
        val spotId = extras?.getString("adspot_id")
        if (apiKey.isNullOrBlank() || spotId.isNullOrBlank()) {
            val message = "${logPrefix()}: init is failed. api_key or spot_id is empty"
            LogUtil.debug("adfurikun", message)
            notifyInitFail(message)
            return
        }
        // isCheckParams accepts adspot_id only when toIntOrNull parses it; a value that is not a
        // number would make toInt throw NumberFormatException here.
        val spotIdInt = spotId.toInt()
        val spotAdView = NendAdView(context, spotIdInt, apiKey)
        adView = spotAdView

        // Rectangles get 300x250 dp and other formats 320x50 dp, converted to pixels for the
        // current screen density.
        spotAdView.layoutParams = ViewGroup.LayoutParams(
                Util.convertDpToPx(context, if (isRectangle) 300 else 320), Util.convertDpToPx(context, if (isRectangle) 250 else 50)
        )
        spotAdView.setListener(nendAdInformationListener)
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        try {
            // Both conditions must hold: api_key must pass isAdNetworkParamsValid and adspot_id
            // must parse as an Int; a missing bundle or any exception gives false.
            if (isAdNetworkParamsValid(options.getString("api_key"))
                    && options.getString("adspot_id")?.toIntOrNull() != null) {
                return true
            }
        }
        catch (ignored: Exception) {
        }
        return false
    }

    override fun isPrepared(): Boolean {
        val prepared = adView != null && mIsLoading
        LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $prepared")
        return prepared
    }

    override fun pause() {
        super.pause()

        adView?.pause()
        LogUtil.detail("adfurikun", "${logPrefix()}: pause")
    }

    override fun play() {
        if (adView == null) {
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
        loadAdIfReady()
    }

    override fun resume() {
        super.resume()

        adView?.resume()
        LogUtil.detail("adfurikun", "${logPrefix()}: resume")
    }
}
