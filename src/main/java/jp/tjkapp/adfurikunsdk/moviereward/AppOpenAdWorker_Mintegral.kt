/*
 * Adapts Mintegral's splash ad API to this SDK's app-open ad worker lifecycle. initWorker checks
 * the four required option keys, passes the child-directed and consent flags to the Mintegral SDK,
 * starts the SDK and builds an MBSplashHandler that is tied to a lazily created load listener.
 * preload asks that handler to load, and the listener reports the result through notifyLoadSuccess
 * or notifyLoadError. play does not show the ad itself: it puts this worker into
 * AdfurikunAppOpenAdActivity.sAdWorker and starts that activity, and onAdClose ends the sequence.
 * initWorker must succeed first, because preload does nothing while the handler is null.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.mbridge.msdk.out.MBSplashHandler
import com.mbridge.msdk.out.MBSplashLoadListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener

internal class AppOpenAdWorker_Mintegral(
    private val adNetworkKey: String
) : AppOpenAdWorker() {

    /**
     * Internal rather than private, so other code in the module can reach the handler. It stays
     * null until initWorker passes every check, and destroy sets it back to null.
     */
    internal var mbSplashHandler: MBSplashHandler? = null

    // region listener
    private var splashLoadListener: MBSplashLoadListener? = null
    /**
     * Builds the listener once and reuses it until destroy clears it. The listener forwards load
     * results to the base-class notifications, and the zoom-out callback is only logged.
     */
    private fun mbSplashLoadListener(): MBSplashLoadListener? {
        if (splashLoadListener == null) {
            splashLoadListener =
                object : MBSplashLoadListener {
                    override fun onLoadSuccessed(ids: MBridgeIds?, id: Int) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: MBSplashLoadListener.onLoadSuccessed")
                        notifyLoadSuccess()
                    }

                    override fun onLoadFailed(
                        ids: MBridgeIds?,
                        message: String?,
                        code: Int
                    ) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: MBSplashLoadListener.onLoadFailed code: $code, message: $message")
                        notifyLoadError(code, message)
                    }

                    override fun isSupportZoomOut(ids: MBridgeIds?, id: Boolean) {
                        LogUtil.debug("adfurikun", "${getLogPrefix()}: MBSplashLoadListener.isSupportZoomOut")
                    }
                }
        }
        return splashLoadListener
    }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun getAdNetworkName(): String {
        return "Mintegral"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

    /**
     * Releases the Mintegral handler and drops the cached listener, so a later initWorker builds
     * new ones.
     */
    override fun destroy() {
        super.destroy()

        mbSplashHandler?.onDestroy()
        mbSplashHandler = null
        splashLoadListener = null
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")

        // Without an app context, init stops early and the handler stays null, so preload becomes
        // a no-op.
        val context = AdfurikunSdk.getAppContext() ?: return

        // app_key, app_idのエラーチェック
        val appKey = getOptions()?.getString("app_key") ?: ""
        val appId = getOptions()?.getString("app_id") ?: ""
        // The `?: ""` folds a missing key into blank. A missing key is reported as a severe error,
        // and init stops before the Mintegral SDK is touched.
        if (appKey.isBlank() || appId.isBlank()) {
            val errmsg = "${getLogPrefix()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", errmsg)
            AdfurikunEventTracker.sendSevereError(null, errmsg, getMGetInfo())
            return
        }

        // placement_id, unit_idのエラーチェック
        val placement = getOptions()?.getString("placement_id") ?: ""
        val unitId = getOptions()?.getString("unit_id") ?: ""
        if (placement.isBlank() || unitId.isBlank()) {
            val errmsg = "${getLogPrefix()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", errmsg)
            AdfurikunEventTracker.sendSevereError(null, errmsg, getMGetInfo())
            return
        }

        // Get the MBridge SDK instance
        val instance = MBridgeSDKFactory.getMBridgeSDK()

        // Settings of the configuration information when initializing
        val configuration = instance.getMBConfigurationMap(appId, appKey) ?: return

        // childDirectedの設定
        // A status is passed only when the option has been set; null leaves the SDK's own default.
        AdfurikunMovieOptions.isChildDirected?.let {
            instance.setCoppaStatus(
                context,
                it,
            )
        }

        // hasUserConsentの設定
        AdfurikunMovieOptions.hasUserConsent?.let {
            // Mintegral takes consent as an int, so true becomes 1 and false becomes 0. A null
            // option skips the call.
            instance.setConsentStatus(
                context,
                if (it) 1 else 0
            )
        }

        // Execute initialization method and Apply for configuration
        instance.init(
            configuration, context,
            object : SDKInitStatusListener {
                // Both init outcomes are only logged. The handler below is built straight away,
                // without waiting for either callback.
                override fun onInitSuccess() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: SDKInitStatusListener.onInitSuccess")
                }

                override fun onInitFail(message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: SDKInitStatusListener.onInitFail message: $message")
                }
            }
        )

        // The orientation value and the listener are set before the optional logo, so a failure
        // while building the logo cannot leave them unset.
        mbSplashHandler = MBSplashHandler(placement, unitId).apply {
            setOrientation(1)
            setSplashLoadListener(mbSplashLoadListener())
            // Any exception while building the logo is swallowed. The handler is still kept, just
            // without a logo.
            try {
                getMAppLogoIcon()?.let { id ->
                    val sizePx = (ContextCompat.getDrawable(context, id)?.let {
                        Pair(it.intrinsicWidth, it.intrinsicHeight)
                    } ?: Pair(0, 0)).let {
                        if (it.first > 0 && it.second > 0) {
                            it
                        } else {
                            // fall back to a 48dp square logo
                            Util.convertDpToPx(context, 48).let { size ->
                                Pair(size, size)
                            }
                        }
                    }
                    val logoView = ImageView(context)
                    logoView.setImageResource(id)

                    setLogoView(logoView, sizePx.first, sizePx.second)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * All four keys must pass isAdNetworkParamsValid. A null bundle or a thrown exception yields
     * false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options ?: return false

        try {
            return isAdNetworkParamsValid(options.getString("app_key"))
                    && isAdNetworkParamsValid(options.getString("app_id"))
                    && isAdNetworkParamsValid(options.getString("placement_id"))
                    && isAdNetworkParamsValid(options.getString("unit_id"))
        } catch (_: Exception) {
        }

        return false
    }

    override fun isPrepared(): Boolean {
        // Reads the handler's isReady flag, so this is false before a successful init and after
        // destroy.
        return (mbSplashHandler?.isReady ?: false).also { isPrepared ->
            LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        }
    }

    /**
     * The finish event depends on the failure flag that play resets, so it reflects only the
     * current playback.
     */
    fun onAdClose() {
        // sendFinishEvent() is skipped when playback failed, but notifyAdClose is always sent.
        if (!getMIsFailedPlaying()) {
            sendFinishEvent()
        }
        notifyAdClose()
    }

    override fun play() {
        super.play()

        // With no current activity, play returns after super.play without setting the playing
        // flags.
        val context = AdfurikunSdk.getCurrentActivity() ?: return

        setMIsFailedPlaying(false)
        setMIsPlaying(true)

        // The static field is set before startActivity so that the started activity can find this
        // worker.
        AdfurikunAppOpenAdActivity.sAdWorker = this
        context.startActivity(
            Intent(
                context,
                AdfurikunAppOpenAdActivity::class.java
            )
        )
    }

    override fun preload() {
        // This check stops a second load from starting while one is already running.
        if (getMIsLoading()) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - already loading... skip")
            return
        }

        mbSplashHandler.let { handler ->
            handler ?: return

            // super.preload runs only once a handler exists, so the loading state is never entered
            // when nothing will load.
            super.preload()
            handler.preLoad()
        }
    }
}
