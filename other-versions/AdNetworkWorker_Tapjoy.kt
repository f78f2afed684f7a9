/*
 * Adapts the Tapjoy SDK to the worker lifecycle. initWorker reads sdk_key and placement_id from
 * the ad params, pushes the child-directed and consent options into TJPrivacyPolicy, then does a
 * limited connect whose success callback builds the placement. preload resets a retry counter and
 * requests content; while the placement is still null it re-polls on the main thread every 300 ms
 * until the retry timeout. The placement listener clears mIsLoading and reports no-fill, request
 * failure or readiness, and play attaches a video listener before showing content. The placement
 * field is the state shared by the connect callbacks, loading, readiness checks and playback.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.tapjoy.TJActionRequest
import com.tapjoy.TJConnectListener
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.TJPrivacyPolicy
import com.tapjoy.TJStatus
import com.tapjoy.Tapjoy

/**
 * Tapjoyアダプター
 */
class AdNetworkWorker_Tapjoy(override val adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Set asynchronously by the connect callback, or at once when already connected; it stays null
     * after a connect failure, which keeps preload in its retry loop.
     */
    private var placement: TJPlacement? = null

    override val adNetworkName: String
        get() = "Tapjoy"

    override val isProvideTestMode: Boolean
        get() = true

    override fun initWorker() {

        LogUtil.debug("adfurikun", logPrefix() + ": init")

        // Without a current activity, init returns silently with no failure notification, because
        // both Tapjoy.setActivity and the connect context need one.
        val activity: Activity = AdfurikunSdk.getCurrentActivity() ?: return

        val adfurikunParams = adParams()
        if (adfurikunParams == null) {
            val err = logPrefix() + ": init is failed. sdk_key is empty"
            LogUtil.debug_e("adfurikun", err)
            notifyInitFail(err)
            return
        }
        val sdkKey = adfurikunParams.getString("sdk_key")
        if (null == sdkKey) {
            val err = logPrefix() + ": init is failed. sdk_key is empty"
            LogUtil.debug_e("adfurikun", err)
            notifyInitFail(err)
            return
        }
        // Each missing key reports an init failure and returns before any Tapjoy state is changed.
        val placementID = adParams()?.getString("placement_id")
        if (null == placementID) {
            val err = logPrefix() + ": init is failed. placement_id is empty"
            LogUtil.debug_e("adfurikun", err)
            notifyInitFail(err)
            return
        }

        // Tapjoy SDKでDebugモードを設定します。
        Tapjoy.setDebugEnabled(AdfurikunSdk.isAdNetworkTestMode)

        val privacyPolicy = TJPrivacyPolicy.getInstance()
        val isChildDirected = AdfurikunMovieOptions.isChildDirected
        // A null child-directed option maps to UNKNOWN; true or false maps to TRUE or FALSE.
        isChildDirected?.let {
            val below = if (it) TJStatus.TRUE else TJStatus.FALSE
            privacyPolicy.setBelowConsentAge(below)
        } ?: kotlin.run {
            privacyPolicy.setBelowConsentAge(TJStatus.UNKNOWN)
        }
        val hasUserConsent = AdfurikunMovieOptions.hasUserConsent
        // A known consent answer marks the user as subject to GDPR and is sent as the user-consent
        // flag.
        hasUserConsent?.let {
            val consent = if (it) TJStatus.TRUE else TJStatus.FALSE
            privacyPolicy.setSubjectToGDPR(TJStatus.TRUE)
            privacyPolicy.setUserConsent(consent)
        } ?: kotlin.run {
            privacyPolicy.setSubjectToGDPR(TJStatus.UNKNOWN)
            privacyPolicy.setUserConsent(TJStatus.UNKNOWN)
        }

        Tapjoy.setActivity(activity)

        // Connect runs only once per process state; the persisted INITIALIZING state is reset to
        // NOTHING on either outcome. When already connected, the placement is built only if
        // missing, so a repeated init keeps the existing one.
        if (!Tapjoy.isLimitedConnected()) {
            FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.INITIALIZING)
            Tapjoy.limitedConnect(activity.applicationContext, sdkKey, object : TJConnectListener {

                override fun onConnectSuccess() {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.detail("adfurikun", logPrefix() + ": connect Success")
                    // A preload issued before this point is waiting in the 300 ms retry loop and
                    // picks up this placement on its next attempt.
                    placement = createPlacement(placementID)
                }

                override fun onConnectFailure() {
                    FileUtil.saveAdnwState(getAppId(), adNetworkKey, FileUtil.AdnwState.NOTHING)
                    LogUtil.detail("adfurikun", logPrefix() + ": connect Failure")
                    placement = null
                }
            })
        } else if (null == placement) {
            placement = createPlacement(placementID)
        }

        // Clears retries left over from earlier preload attempts.
        setRetryCount(0)

        // Overrides the debug flag set above so that the worker's own test mode also enables it,
        // not only the global test mode.
        Tapjoy.setDebugEnabled(if (AdfurikunSdk.isAdNetworkTestMode) true else mIsTestMode)

        mSdkVersion = Tapjoy.getVersion()
        LogUtil.debug("adfurikun", "${logPrefix()}: >>>>>> sdk_version:" + mSdkVersion)
    }

    /**
     * Both keys must pass validation; a null bundle or an exception while reading yields false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
         options?.let {
             try {
                 return (isAdNetworkParamsValid(it.getString("sdk_key"))
                         && isAdNetworkParamsValid(it.getString("placement_id")))
             } catch (e: Exception) {
             }
         }
        return false
    }

    override fun isPrepared(): Boolean {
        try {
            // Ready only when a placement exists, its content is ready and nothing is playing; any
            // SDK exception counts as not ready.
            val ret: Boolean = null != placement && placement?.isContentReady == true && !mIsPlaying
            LogUtil.debug("adfurikun", "${logPrefix()}: try isPrepared: $ret, isContentReady:${placement?.isContentReady}")
            return ret
        } catch (e: Exception) {
            return false
        }
    }

    private fun requestContentWithRetry() {
        placement?.let { pla ->
            if (!mIsLoading) {
                // mIsLoading blocks a second request while one is in flight; the placement
                // listener callbacks clear it.
                super.preload()
                pla.requestContent()
                LogUtil.detail("adfurikun", "${logPrefix()}: Request Content")
            } else {
                LogUtil.detail("adfurikun", "${logPrefix()}: content already loading... skip")
            }
        } ?: kotlin.run {
            // 未初期化の場合、初期化完了を待ってから実行する（300ms間隔で再試行）
            if (getRetryCount() * 300L < retryTimeoutSeconds() * 1000L) {
                // Example: if retryTimeoutSeconds() returned 3, counts 0 through 9 each schedule a
                // retry (0 ms up to 2700 ms < 3000 ms), and at count 10 the check 3000 < 3000
                // fails, so the loop stops after ten retries.
                setRetryCount(getRetryCount() + 1)
                AdfurikunSdk.runOnMainThread({scheduleRetry(this)}, 300L)
                LogUtil.detail("adfurikun", "${logPrefix()}: mPlacement is null. Retry")
            } else {
                LogUtil.detail("adfurikun", "${logPrefix()}: Retry Time Out")
            }
        }
    }

    private fun scheduleRetry(worker: AdNetworkWorker_Tapjoy) {
        // Clears the loading flag before retrying, so that a flag left set cannot block the
        // request once the placement exists.
        worker.mIsLoading = false
        worker.requestContentWithRetry()
    }

    override fun play() {
        // If there is no placement, only the base play runs and no content is shown.
        super.play()
        placement?.let { pla ->
            // 動画視聴の処理
            pla.setVideoListener(object : TJPlacementVideoListener {
                override fun onVideoStart(placement: TJPlacement) {
                    // Video started
                    LogUtil.debug("adfurikun", "${logPrefix()}: Video Start: ${placement.name}")
                    notifyVideoStart()
                }

                override fun onVideoError(placement: TJPlacement, errorMsg: String) {
                    // Video error
                    LogUtil.debug("adfurikun", "${logPrefix()}: Video Error: Message=$errorMsg")
                    // Passes 0 as the code because the video error callback supplies only a
                    // message.
                    notifyPlayFailed(0, errorMsg)
                }

                override fun onVideoComplete(placement: TJPlacement) {
                    // Video complete
                    LogUtil.debug("adfurikun", "${logPrefix()}: Video Complete: ${placement.name}")
                    notifyVideoComplete()
                }
            })

            // Set before showContent so that isPrepared reports false for the whole playback.
            mIsPlaying = true
            pla.showContent();
        }
    }

    override fun preload() {
        // Each external preload starts a fresh retry budget.
        setRetryCount(0)
        requestContentWithRetry()
    }

    /**
     * Returns null if the SDK gives no placement; otherwise the placement is tagged with a
     * mediation name and an adapter version before use.
     */
    private fun createPlacement(placementID: String?): TJPlacement? {
        val plcm = Tapjoy.getLimitedPlacement(placementID, object : TJPlacementListener {
            override fun onRequestSuccess(placement: TJPlacement) {
                mIsLoading = false
                // placementが準備された時に来ます。
                if (placement.isContentAvailable) {
                    LogUtil.detail(
                            "adfurikun",
                            logPrefix() + ": onRequestSuccess: placement request " +
                                    "success. ad available for placement. stand-by wait for requestContent...")
                } else {
                    LogUtil.detail(
                            "adfurikun",
                            logPrefix() + ": onRequestSuccess: placement request success. but no ad available for this placement")
                    sendLoadFail(adNetworkKey, isNoFill = true)
                }
            }

            override fun onRequestFailure(placement: TJPlacement, error: TJError) {
                // コンテンツのリクエストがエラーの為に失敗した時に来ます。
                mIsLoading = false
                LogUtil.detail("adfurikun", "${logPrefix()}: onRequestFailure: placement " +
                        "request failed. Message: ${error.message}")

                // Forwards the SDK's own error code and message.
                notifyRequestFailed(adNetworkKey, error.code, error.message, true)
            }

            override fun onContentReady(placement: TJPlacement) {
                try {
                    mIsLoading = false
                    // placementでコンテンツが準備された時に来ます。
                    if (placement.isContentReady) {
                        LogUtil.detail("adfurikun", "${logPrefix()}: onContentReady: ad download success. isContentReady=true ${placement.name}")
                        // Readiness is reported only after the content is downloaded, which
                        // matches what isPrepared checks.
                        notifyPrepareSuccess()
                    } else {
                        // この状況は予期していない
                        LogUtil.detail("adfurikun", "${logPrefix()}: onContentReady: ad download failed. isContentReady=false ${placement.name}")
                        // The failure is sent both as a no-fill load result and as a load error to
                        // listeners.
                        sendLoadFail(adNetworkKey, isNoFill = true)
                        notifyLoadError(AdNetworkError(adNetworkKey))
                    }
                } catch (e: Exception) {
                }
            }

            override fun onContentShow(placement: TJPlacement) {
                // コンテンツが表示された時に来ます。
                LogUtil.detail("adfurikun", "${logPrefix()}: Content Show: ${placement.name}")
            }

            override fun onContentDismiss(placement: TJPlacement) {
                //　コンテンツが却下された時に来ます。
                LogUtil.detail("adfurikun", "${logPrefix()}: Content Dismiss: ${placement.name}")
                // Close is notified before finishPlaying ends the playing state.
                notifyAdClose()
                finishPlaying()
            }

            // Purchase and reward requests are only logged; completion is reported through the
            // video listener's onVideoComplete.
            override fun onPurchaseRequest(placement: TJPlacement, actionRequest: TJActionRequest, s: String) {
                LogUtil.detail("adfurikun", "${logPrefix()}: Content Purchase Request: ${placement.name}")
            }

            override fun onRewardRequest(placement: TJPlacement, actionRequest: TJActionRequest, itemId: String, quantity: Int) {
                LogUtil.detail(
                        "adfurikun",
                        "${logPrefix()}: Content Reward Request: ${placement.name}")
            }

            override fun onClick(placement: TJPlacement) {
                // コンテンツがクリックされるごとに来ます。
                TJPlacement.dismissContent()
                LogUtil.detail("adfurikun", "${logPrefix()}: Content onClick: ${Unit}")
            }
        }) ?: return null
        plcm.setMediationName("adfully")
        plcm.setAdapterVersion("1.0.0")
        return plcm
    }
}
