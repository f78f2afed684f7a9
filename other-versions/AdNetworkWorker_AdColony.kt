/*
 * Adapts the AdColony interstitial SDK to the AdNetworkWorker lifecycle. initWorker reads app_id,
 * zone_id and all_zones from the options, builds privacy and test-mode settings and configures
 * AdColony. preload then requests an interstitial for zoneId through one lazily built listener,
 * which stores a filled interstitial and reports success, or reports a load failure. The same
 * listener later drives the close and play-failure notifications, while isPrepared and play read
 * the stored interstitial together with mIsPlaying, and destroy releases it.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.os.Bundle
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyZone

class AdNetworkWorker_AdColony(private val adNetworkKey: String) : AdNetworkWorker() {
    /**
     * Set in initWorker; preload requests this zone, and the listener ignores fill results for any
     * other zone.
     */
    private var zoneId: String? = null
    private var allZones: Array<String>? = null
    /**
     * Held from onRequestFilled until destroyInterstitial, which runs on destroy and at the start
     * of every preload that gets past the loading check.
     */
    private var interstitial: AdColonyInterstitial? = null
    private var mAdListener: AdColonyInterstitialListener? = null

    private fun destroyInterstitial() {
        interstitial?.destroy()
        interstitial = null
    }

    override fun destroy() {
        super.destroy()
        destroyInterstitial()
    }

    /**
     * Built on first access and then reused, so every request shares one listener object; the zone
     * checks inside it are what tie a callback to this worker's request.
     */
    val adListener: AdColonyInterstitialListener
        get() {
            if (mAdListener == null) {
                mAdListener = object : AdColonyInterstitialListener() {
                    override fun onClicked(ad: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onClicked")
                    }

                    override fun onClosed(ad: AdColonyInterstitial?) {
                        // A null ad is reported as a failed play. notifyAdClose and t() then run
                        // on both paths.
                        if (ad != null) {
                            LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onClosed Success")
                            u()
                        } else {
                            LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onClosed Failed")
                            notifyFailedPlaying()
                        }
                        notifyAdClose()
                        t()
                    }

                    override fun onExpiring(ad: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onExpiring")
                    }

                    override fun onOpened(ad: AdColonyInterstitial?) {
                        LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onOpened")
                        if (!k()) {
                            a(true)
                            w()
                        }
                    }

                    override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
                        val uzoneId = zoneId
                        // Only accept results for the zone this worker requested
                        if (!uzoneId.isNullOrBlank() &&
                            uzoneId == adColonyInterstitial.zoneID) {
                            LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onRequestFilled")
                            interstitial = adColonyInterstitial
                            notifyPrepareSuccess()
                        }
                    }

                    override fun onRequestNotFilled(zone: AdColonyZone?) {
                        // A null zone makes zone?.zoneID null, which never equals a non-blank
                        // zoneId, so such callbacks are dropped.
                        val uzoneId = zoneId
                        if (!uzoneId.isNullOrBlank() &&
                            uzoneId == zone?.zoneID) {
                            LogUtil.detail("adfurikun", "${getLogPrefix()}: adListener.onRequestNotFilled")
                            // Reported with error code 0 and no message, then passed to a() as an
                            // AdNetworkError carrying only the network key.
                            sendLoadFail(adNetworkKey, 0, null, true)
                            a(AdNetworkError(adNetworkKey))
                        }
                    }
                }
            }
            // The cast cannot fail here because the branch above has just assigned mAdListener if
            // it was null.
            return mAdListener as AdColonyInterstitialListener
        }

    override fun getAdNetworkKey(): String {
        return adNetworkKey
    }

    override fun initWorker() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init")
        // Without a current activity the worker returns without calling f(), so no init failure is
        // reported.
        val activity: Activity = AdfurikunSdk.getCurrentActivity() ?: return
        getOptions()?.getString("app_id")?.let { id->
            allZones = getOptions()?.getStringArray("all_zones")
            zoneId = getOptions()?.getString("zone_id")
            // Either setting is enough: all_zones alone passes this check even when zone_id is
            // blank, but preload still needs zone_id.
            if (allZones.isNullOrEmpty() && zoneId.isNullOrBlank()) {
                val msg = "${getLogPrefix()}: init is failed. zone_id & all_zones is empty"
                LogUtil.debug_e("adfurikun", msg)
                f(msg)
            } else {
                val appOptions = AdColonyAppOptions()
                // A null option leaves the AdColony default untouched; true or false is passed
                // through as the COPPA requirement.
                when (val childDirected = AdfurikunMovieOptions.isChildDirected) {
                    null -> {
                    }
                    else -> {
                        appOptions.setPrivacyFrameworkRequired("COPPA", childDirected)
                    }
                }
                when (val googleFamiliesPolicy = AdfurikunMovieOptions.isGoogleFamiliesPolicy) {
                    null -> {
                    }
                    else -> {
                        appOptions.setIsChildDirectedApp(googleFamiliesPolicy)
                        // COPPA is set from the families value unless isChildDirected is true; for
                        // example, isChildDirected false with families policy true calls
                        // setPrivacyFrameworkRequired again with true.
                        if (AdfurikunMovieOptions.isChildDirected != true) {
                            appOptions.setPrivacyFrameworkRequired("COPPA", googleFamiliesPolicy)
                        }
                    }
                }
                when (val hasUserConsent = AdfurikunMovieOptions.hasUserConsent) {
                    null -> {
                    }
                    else -> {
                        appOptions.setPrivacyFrameworkRequired("GDPR", true)
                        // Consent true is sent as "1" and false as "0", and GDPR is marked
                        // required whenever hasUserConsent is non-null.
                        appOptions.setPrivacyConsentString("GDPR", if (hasUserConsent) "1" else "0")
                    }
                }
                appOptions.setTestModeEnabled(AdfurikunSdk.isAdNetworkTestMode() || mIsTestMode)
                AdColony.configure(activity, appOptions, id)
            }

            // Runs after both branches, so the version is recorded even when the zone check
            // failed.
            mSdkVersion = AdColony.getSDKVersion()
            LogUtil.debug("adfurikun", "${getLogPrefix()}: >>>>>> sdk_version:$mSdkVersion")
        }?: run {
            val msg = "${getLogPrefix()}: init is failed. app_id is empty"
            LogUtil.debug_e("adfurikun", msg)
            f(msg)
        }
    }

    override fun isCheckParams(options: Bundle?): Boolean {
        if (options == null) {
            return false
        }
        try {
            // Both app_id and zone_id must be valid; a null bundle or any exception thrown while
            // reading gives false.
            return isAdNetworkParamsValid(options.getString("app_id"))
                    &&
                    isAdNetworkParamsValid(options.getString("zone_id"))
        } catch (e:Exception) {
        }
        return false
    }

    override fun isPrepared(): Boolean {
        val isPrepared =
            interstitial?.run {
                // A missing interstitial gives false through the elvis, and so does one that has
                // expired or is already playing.
                isExpired == false && !mIsPlaying
            } ?: false
        LogUtil.debug("adfurikun", "${getLogPrefix()}: try isPrepared: $isPrepared")
        return isPrepared
    }

    override fun play() {
        super.play()
        // Set before show() so isPrepared reports false for the whole playback.
        mIsPlaying = true
        interstitial?.show()
    }

    override fun preload() {
        if (mIsLoading) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - already loading... skip")
            return
        }

        // The old interstitial is released before the new request, so a stale ad cannot be shown
        // while the next one is loading.
        destroyInterstitial()

        val id = zoneId
        // A blank zone returns before super.preload(), so no loading state is entered and no
        // request is made.
        if (id.isNullOrBlank()) {
            LogUtil.debug("adfurikun", "${getLogPrefix()}: preload - zone_id is null. can not init")
            return
        }
        super.preload()
        AdColony.requestInterstitial(id, adListener)
    }

    override fun getAdNetworkName(): String {
        return "AdColony"
    }

    override fun isProvideTestMode(): Boolean {
        return false
    }

}
