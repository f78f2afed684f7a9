/*
 * Adapts the Maio SDK to the AdNetworkWorker contract. initWorker reads media_id and spot_id from
 * the options and initializes MaioAds with one shared listener. preload then polls MaioAds.canShow
 * every three seconds until the ad is ready or the retry limit is hit, and play shows the ad for
 * the stored spot. The lazily built listener passes some Maio callbacks on to this worker. spotId
 * is shared state: loading and showing do nothing useful until initWorker has set it to a
 * non-blank value.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import jp.maio.sdk.android.FailNotificationReason
import jp.maio.sdk.android.MaioAds
import jp.maio.sdk.android.MaioAdsListener

open class AdNetworkWorker_Maio(
    private val adNetworkKey: String
) : AdNetworkWorker() {
    /**
     * Created once by getAdsListener and reused, so init, play and every later registration hand
     * Maio the same instance.
     */
    private var adsListener: MaioAdsListener? = null
    private var spotId: String? = null

    override fun isPrepared(): Boolean {
        // Ready only when a spot is configured, Maio can show it, and no ad is playing; the blank
        // check keeps a null spot away from canShow.
        val isPrepared = (!spotId.isNullOrBlank() && MaioAds.canShow(spotId)
                && !mIsPlaying)
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun getAdNetworkName() = "Maio"

    override fun getAdNetworkKey() = adNetworkKey

    override fun isProvideTestMode() = true

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: maio init")
        // With no current activity nothing happens and no failure is reported.
        AdfurikunSdk.getCurrentActivity()?.let {
            getOptions()?.getString("media_id")?.let { mediaSource ->
                spotId = getOptions()?.getString("spot_id")

                if (!spotId.isNullOrBlank()) {
                    // The SDK-wide test flag overrides this worker's own test setting, and it is
                    // applied before init.
                    MaioAds.setAdTestMode(if (AdfurikunSdk.isAdNetworkTestMode()) true else mIsTestMode)
                    MaioAds.init(it, mediaSource, getAdsListener())
                    MaioAds.setMaioAdsListener(getAdsListener())
                    mSdkVersion = MaioAds.getSdkVersion()
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:${mSdkVersion}")
                } else {
                    val msg = "${getLogPrefix()}: init is failed. spot_id is empty"
                    LogUtil.debug("adfurikun", msg)
                    f(msg)
                }
            } ?: run {
                val msg = "${getLogPrefix()}: init is failed. media_id is empty"
                LogUtil.debug("adfurikun", msg)
                f(msg)
            }
        }
    }

    override fun isCheckParams(bundle: Bundle?): Boolean {
        // A null bundle is rejected up front; any exception while reading the keys also yields
        // false.
        bundle ?: let { return false }

        return try {
            isAdNetworkParamsValid(bundle.getString("media_id")) &&
                    isAdNetworkParamsValid(bundle.getString("spot_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun preload() {
        // Resets the value read by m() to 0, so each preload call starts a fresh retry sequence.
        c(0)
        loadWithRetry()
    }

    private fun loadWithRetry() {
        // Skipping while loading keeps a second preload from starting a parallel polling chain.
        if (mIsLoading) {
            LogUtil.detail("adfurikun", "${getLogPrefix()} : preload() already loading. skip")
            return
        }
        if (spotId.isNullOrBlank()) return
        super.preload()
        if (isPrepared()) {
            notifyPrepareSuccess()
        } else {
            // Retry every 3 seconds until the allowed retry time has passed
            if (m() * 3000L >= f() * 1000L) {
                LogUtil.detail("adfurikun", "${getLogPrefix()}: Retry Time Out")
                sendLoadFail(getAdNetworkKey(), isTimeout = true)
                a(AdNetworkError(getAdNetworkKey()))
            } else {
                c(m() + 1)
                // Schedules resumeLoad 3000 ms later on the main thread instead of waiting here.
                AdfurikunSdk.runOnMainThread(this::resumeLoad, 3000L)
                LogUtil.detail("adfurikun", "${getLogPrefix()}: !canShow() Retry")
            }
        }
    }

    private fun resumeLoad() {
        // Cleared first, otherwise the loading guard in loadWithRetry would stop every scheduled
        // retry.
        mIsLoading = false
        loadWithRetry()
    }

    override fun play() {
        super.play()
        mIsPlaying = true
        // Re-registers the shared listener before showing, so callbacks for this playback reach
        // this worker.
        MaioAds.setMaioAdsListener(getAdsListener())
        MaioAds.show(spotId)
    }

    private fun getAdsListener(): MaioAdsListener {
        if (null == adsListener) {
            adsListener = object : MaioAdsListener {
                override fun onInitialized() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onInitialized")
                }

                override fun onOpenAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onOpenAd: zoneEid:$zoneEid")
                }

                override fun onStartedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onStartedAd: zoneEid:$zoneEid")
                    w()
                }

                override fun onClickedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onClickedAd: zoneEid:$zoneEid")
                }

                override fun onClosedAd(zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onClosedAd: zoneEid:$zoneEid")
                    notifyAdClose()
                    t()
                }

                override fun onFinishedAd(playtime: Int, skipped: Boolean, duration: Int, zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onFinishedAd: zoneEid:$zoneEid")
                    // u() runs only for plays that were not skipped; skipped plays still end
                    // through onClosedAd.
                    if (!skipped) {
                        u()
                    }
                }

                override fun onChangedCanShow(zoneEid: String, newValue: Boolean) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onChangedCanShow: zoneEid:$zoneEid, value:$newValue")
                }

                override fun onFailed(reason: FailNotificationReason, zoneEid: String) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: MaioAdsListener.onFailed: reason:${reason.name}, zoneEid:$zoneEid")
                    // Failures are forwarded, with the reason's ordinal as the code, only while an
                    // ad is playing; failures during loading are just logged while preload keeps
                    // polling.
                    if (true == mIsPlaying) {
                        a(reason.ordinal, "")
                        t()
                    }
                }
            }
        }
        return adsListener!!
    }
}
