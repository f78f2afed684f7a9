/*
 * Adapts Pangle app-open ads to this SDK's app-open ad worker. initWorker reads the app id and
 * ad_slot_id and configures a PAGConfig with the icon, consent flags and debug logging. It then
 * starts PAGSdk and records the SDK version. preload requests an ad with the network timeout, and
 * the load listener stores the ad in appOpenAd, which isPrepared checks. play shows the stored ad
 * on the current activity with an interaction callback that reports show, failure and close, then
 * clears appOpenAd so the same object is never shown twice.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.model.PAGErrorModel
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionCallback
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest

internal class AppOpenAdWorker_Pangle(
    private val adNetworkKey: String
) : AppOpenAdWorker() {

    private var appOpenAd: PAGAppOpenAd? = null

    /**
     * Set by initWorker even when init fails. preload and isPrepared both need it to be non-blank.
     */
    private var adSlotId: String? = null

    // region listener
    private var pangleLoadListener: PAGAppOpenAdLoadListener? = null
    /**
     * Created once and reused. An onAdLoaded with a null ad returns without any notification, so
     * neither success nor error is reported for that load.
     */
    private fun loadListener(): PAGAppOpenAdLoadListener? {
        if (pangleLoadListener == null) {
            pangleLoadListener = object : PAGAppOpenAdLoadListener {
                override fun onError(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGAppOpenAdLoadListener.onError code: $code, message: $message")

                    notifyLoadError(code, message)
                }

                override fun onAdLoaded(ad: PAGAppOpenAd?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGAppOpenAdLoadListener.onAdLoaded")

                    ad ?: return

                    // The ad is stored before notifying, so isPrepared already returns true when
                    // the success is reported.
                    appOpenAd = ad
                    notifyLoadSuccess()
                }
            }
        }
        return pangleLoadListener
    }

    // region listener
    private var interactionListener: PAGAppOpenAdInteractionCallback? = null
    /**
     * Created once, then attached to each ad in play. It turns Pangle show events into the
     * base-class play and close notifications.
     */
    private fun interactionCallback(): PAGAppOpenAdInteractionCallback? {
        if (interactionListener == null) {
            interactionListener = object : PAGAppOpenAdInteractionCallback {
                override fun onAdShowed() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowed")

                    notifyPlaySuccess()
                }

                override fun onAdShowFailed(error: PAGErrorModel) {
                    LogUtil.debug(
                        "adfurikun", "${getLogPrefix()}: PAGAppOpenAdInteractionCallback.onAdShowFailed" +
                                " errorCode: ${error.errorCode}, errorMessage: ${error.errorMessage}"
                    )

                    notifyPlayFail(error.errorCode, error.errorMessage)
                }

                // Clicks are only logged and produce no notification.
                override fun onAdClicked() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGAppOpenAdInteractionCallback.onAdClicked")
                }

                override fun onAdDismissed() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGAppOpenAdInteractionCallback.onAdDismissed")

                    // Unlike the load path, dismissal always calls sendFinishEvent() before notifyAdClose.
                    sendFinishEvent()

                    notifyAdClose()
                }
            }
        }
        return interactionListener
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Pangle"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Drops both listeners and any loaded but unshown ad, so nothing from before destroy can be
     * shown later.
     */
    override fun destroy() {
        super.destroy()

        pangleLoadListener = null
        interactionListener = null
        appOpenAd = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        val context = AdfurikunSdk.getAppContext() ?: return

        val appId = getOptions()?.getString("appid")
        adSlotId = getOptions()?.getString("ad_slot_id")

        // A blank slot id also makes preload return early, so no load is ever attempted after this
        // failure.
        if (appId.isNullOrBlank() || adSlotId.isNullOrBlank()) {
            val errmsg = "${getLogPrefix()}: init is failed. app_id or ad_slot_id is empty"
            LogUtil.debug_e("adfurikun", errmsg)
            AdfurikunEventTracker.sendSevereError(null, errmsg, getMGetInfo())
            return
        }

        PAGConfig.Builder().apply {
            getMAppLogoIcon()?.let {
                appIcon(it)
            }
            appId(appId)

            useTextureView(true)

            // If the linked Pangle library lacks these setters, the NoSuchMethodError is caught
            // and the remaining builder options still apply.
            try {
                // Set coppa
                AdfurikunMovieOptions.isChildDirected?.let {
                    setChildDirected(
                        if (it) {
                            1
                        } else {
                            0
                        }
                    )
                }

                // Set GDPR consent
                AdfurikunMovieOptions.hasUserConsent?.let {
                    setGDPRConsent(
                        if (it) {
                            1
                        } else {
                            0
                        }
                    )
                }
            } catch (_: NoSuchMethodError) {
            }

            // Debug logging turns on when SDK-wide test mode is set, and otherwise follows this
            // worker's own test mode.
            debugLog(
                if (AdfurikunSdk.isAdNetworkTestMode) {
                    true
                } else {
                    getMIsTestMode()
                }
            )

        }.let { config ->
            PAGSdk.init(context, config.build(), object : PAGSdk.PAGInitCallback {
                // Init outcomes are only logged. Loads are not held back until success arrives.
                override fun success() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGInitCallback.success")
                }

                override fun fail(code: Int, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: PAGInitCallback.fail code: $code, message: $message")
                }
            })
        }

        // A null version is stored as an empty string.
        setMSdkVersion(PAGSdk.getSDKVersion() ?: "")

        LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:${getMSdkVersion()}")
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        options ?: return false

        try {
            return isAdNetworkParamsValid(options.getString("appid"))
                    && isAdNetworkParamsValid(options.getString("ad_slot_id"))
        } catch (_: Exception) {
        }

        return false
    }

    /**
     * Both conditions are needed: a slot id from init and an ad that has loaded but not yet been
     * shown.
     */
    override fun isPrepared(): Boolean {
        return (!adSlotId.isNullOrBlank() && appOpenAd != null).also { isPrepared ->
            LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        }
    }

    /**
     * If there is no ad or no current activity, nothing is shown and no failure is reported.
     */
    override fun play() {
        super.play()

        appOpenAd?.let {
            AdfurikunSdk.getCurrentActivity()?.let { activity ->
                setMIsPlaying(true)
                it.setAdInteractionListener(interactionCallback())
                it.show(activity)
            }
        }
        // Cleared whether or not show ran, so each loaded ad is used at most once and the next
        // play needs a new preload.
        appOpenAd = null
    }

    override fun preload() {
        if (getMIsLoading()) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - already loading... skip")
            return
        }

        (adSlotId ?: "").let { slotId ->
            if (slotId.isBlank()) return

            // loadListener returns the cached instance, which is non-null after the first call.
            // The guard only covers the nullable return type.
            loadListener().let { listener ->
                listener ?: return

                super.preload()

                val request = PAGAppOpenRequest()
                // The timeout value is multiplied by 1000, so a value of 10 becomes 10000.
                request.timeout = getAdnwTimeout() * 1000
                PAGAppOpenAd.loadAd(slotId, request, listener)
            }
        }
    }
}
