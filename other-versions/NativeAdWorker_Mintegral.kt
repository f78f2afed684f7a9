/*
 * Adapts the Mintegral native advanced ad handler to the NativeAdWorker lifecycle. initWorker
 * checks the option keys, passes COPPA and consent flags to the Mintegral SDK, starts it, then
 * builds the handler with a shared listener. preload asks the handler to load, and listener
 * callbacks relay load success, load failure, impression and click to the base-class notify
 * methods. The handler, listener and ad info fields are shared state, and isPrepared needs both
 * the handler's view group and ad info from a successful load. setup and changeAdSize fit the view
 * into a 1.28 width-to-height box centered in a FrameLayout, and destroy releases the handler and
 * clears all three fields.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.mbridge.msdk.out.MBMultiStateEnum
import com.mbridge.msdk.out.MBNativeAdvancedHandler
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.NativeAdvancedAdListener
import com.mbridge.msdk.out.SDKInitStatusListener

class NativeAdWorker_Mintegral(override val adNetworkKey: String) : NativeAdWorker() {
    /**
     * Set only in onLoadSuccessed and cleared in destroy; together with the handler's view group
     * it decides isPrepared.
     */
    private var adInfo: AdfurikunNativeAdInfo? = null
    /**
     * Created lazily by getOrCreateAdListener and reused on later calls until destroy clears it.
     */
    private var adListener: NativeAdvancedAdListener? = null
    /**
     * Stays null when initWorker returns early, which makes preload, pause and resume return
     * without doing anything.
     */
    private var adHandler: MBNativeAdvancedHandler? = null

    override val adNetworkName: String = "Mintegral"
    override fun isProvideTestMode(): Boolean = false

    /**
     * True only when all four keys pass isAdNetworkParamsValid; a null bundle or any exception
     * gives false.
     */
    override fun isCheckParams(options: Bundle?): Boolean {
        options ?: return false

        return try {
            isAdNetworkParamsValid(options.getString("app_key"))
                    && isAdNetworkParamsValid(options.getString("app_id"))
                    && isAdNetworkParamsValid(options.getString("placement_id"))
                    && isAdNetworkParamsValid(options.getString("unit_id"))
        } catch (e: Exception) {
            false
        }
    }

    override fun isPrepared(): Boolean {
        return (adHandler?.adViewGroup != null && adInfo != null)
            .apply { LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $this") }
    }

    override fun changeAdSize(width: Int, height: Int) {
        updateLayout(width, height)
    }

    override fun destroy() {
        super.destroy()
        // Released before being nulled; after destroy, preload returns early until initWorker
        // builds a new handler.
        adHandler?.release()
        adHandler = null
        adListener = null
        adInfo = null
    }

    override fun pause() {
        super.pause()
        adHandler ?: return
        adHandler?.onPause()
    }

    override fun play() {
        super.play()

        // set volume
        when (AdfurikunMovieOptions.getSoundStatus()) {
            AdfurikunSdk.Sound.ENABLE -> adHandler?.setPlayMuteState(2)
            AdfurikunSdk.Sound.DISABLE -> adHandler?.setPlayMuteState(1)
            else -> {}
        }

        adHandler?.onResume()

        (nativeAdView?.layoutParams as? FrameLayout.LayoutParams)
            ?.apply { gravity = Gravity.CENTER}
            ?.also { nativeAdView?.layoutParams = it }
    }

    override fun preload() {
        // Without a handler, the base preload is skipped as well.
        adHandler ?: return
        super.preload()
        adHandler?.load()
    }

    override fun resume() {
        super.resume()
        adHandler ?: return
        adHandler?.onResume()
    }

    override fun setup(width: Int, height: Int) {
        updateLayout(width, height)
    }

    override fun getNativeAdView(): View? {
        return adHandler?.adViewGroup
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // Without a current activity nothing is set up, and adHandler stays null.
        val ctx = AdfurikunSdk.currentActivity ?: return
        val appKey = getOptions()?.getString("app_key") ?: ""
        val appId = getOptions()?.getString("app_id") ?: ""
        if (appKey.isBlank() || appId.isBlank()) {
            val msg = "${getLogPrefix()}: init is failed. app_key is empty or app_id is empty"
            LogUtil.debug("adfurikun", msg)
            i(msg)
            return
        }

        val placementId = getOptions()?.getString("placement_id") ?: ""
        val unitId = getOptions()?.getString("unit_id") ?: ""
        if (placementId.isBlank() || unitId.isBlank()) {
            val msg = "${getLogPrefix()}: init is failed. placement_id is empty or unit_id is empty"
            LogUtil.debug("adfurikun", msg)
            i(msg)
            return
        }

        // set metadata
        val mBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()
        // When the configuration map is null, the consent flags and SDK init are skipped, but the
        // handler is still created below.
        val sdkMap: Map<String, String>? = mBridgeSDK.getMBConfigurationMap(appId, appKey)
        sdkMap?.apply {
            // Each flag is forwarded only when set; consent true becomes 1 and false becomes 0.
            AdfurikunMovieOptions.isChildDirected()?.also {
                mBridgeSDK.setCoppaStatus(ctx, it)
            }
            AdfurikunMovieOptions.getHasUserConsent()?.also {
                mBridgeSDK.setConsentStatus(ctx, if (it) 1 else 0)
            }
            // The init result is only logged, and handler creation below does not wait for it.
            mBridgeSDK.init(sdkMap, ctx.applicationContext, object : SDKInitStatusListener {
                override fun onInitFail(message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: SDKInitStatusListener.onInitFail message: $message")
                }

                override fun onInitSuccess() {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: SDKInitStatusListener.onInitSuccess")
                }
            })
        }

        adHandler = MBNativeAdvancedHandler(ctx, placementId, unitId).apply {
            setAdListener(getOrCreateAdListener())
            // The default size is 320x180 dp converted to px and then fitted; for example, 320x180
            // px has ratio 1.78, giving 230x180.
            val size = convertSize(Util.convertDpToPx(ctx, 320), Util.convertDpToPx(ctx, 180))
            setNativeViewSize(size[0], size[1])
            setCloseButtonState(MBMultiStateEnum.negative)
            setPlayMuteState(1)
            autoLoopPlay(3)
        }
    }

    /**
     * Shrinks one side so the result keeps a 1.28 width-to-height ratio inside the given box. A
     * height of 0 yields width 0 whichever branch runs.
     */
    private fun convertSize(width: Int, height: Int): IntArray {
        var w = width
        var h = height
        val ASPECT_RATIO = 1.28F
        val aspectRatio = w.toFloat() / h.toFloat()

        // For a wide box, width becomes height*1.28, so 400x200 gives 256x200. Otherwise height
        // becomes width/1.28, so 300x300 gives 300x234.
        if (aspectRatio > ASPECT_RATIO) {
            // 高さに合わせる
            w = (width.toFloat() / aspectRatio * ASPECT_RATIO).toInt()
            h = height
        } else {
            // 横幅に合わせる
            w = width
            h = (height.toFloat() / ASPECT_RATIO * aspectRatio).toInt()
        }

        return intArrayOf(w, h)
    }

    private fun updateLayout(width: Int, height: Int) {
        val converted = convertSize(width, height)

        val params = FrameLayout.LayoutParams(converted[0], converted[1])
        params.gravity = Gravity.CENTER
        // Has no effect until initWorker has created the handler, so a size set earlier is not
        // kept.
        adHandler?.adViewGroup?.layoutParams = params
    }

    private fun getOrCreateAdListener(): NativeAdvancedAdListener {
        if (adListener == null) {
            adListener = object : NativeAdvancedAdListener {
                override fun closeFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.closeFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onClick(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onClick placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // Forwards the click to the base worker so it can report it.
                    notifyClick()
                }

                override fun onClose(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onClose placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLeaveApp(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onLeaveApp placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }

                override fun onLoadFailed(ids: MBridgeIds?, message: String?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onLoadFailed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}, message: $message")
                    // The failure is both sent with code 0 and notified with an AdNetworkError
                    // built from the same message.
                    sendLoadFail(adNetworkKey, 0, message)
                    notifyLoadFail(AdNetworkError(adNetworkKey, null, message))
                }

                override fun onLoadSuccessed(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onLoadSuccessed placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // With null ids there is no ad info and no success notification, so isPrepared
                    // stays false.
                    ids ?: return
                    val info = AdfurikunNativeAdInfo(this@NativeAdWorker_Mintegral, adNetworkKey, ids.placementId, null)
                    // notifyLoadSuccess runs before adInfo is assigned, so any isPrepared call
                    // made during the notification still sees the earlier value.
                    notifyLoadSuccess(info)
                    adInfo = info
                }

                override fun onLogImpression(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.onLogImpression placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                    // The Mintegral impression callback is reported as the start of the movie.
                    notifyMovieStart()
                }

                override fun showFullScreen(ids: MBridgeIds?) {
                    LogUtil.debug("adfurikun", "${getLogPrefix()}: NativeAdvancedAdListener.showFullScreen placementId: ${ids?.placementId}, unitId: ${ids?.unitId}")
                }
            }
        }
        return adListener!!
    }
}
