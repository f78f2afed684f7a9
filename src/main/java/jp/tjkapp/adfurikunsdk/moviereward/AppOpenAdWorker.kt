/*
 * createWorker builds each worker from a network key. init then stores the GetInfo, logo icon, the
 * entry's parameters as a Bundle and the test flag before calling the subclass's initWorker;
 * preload and play follow. Subclasses report through the notify… methods, which update the loading
 * and playing flags and forward to the WorkerListener. After destroy the listener is gone, so
 * reports go nowhere.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle

/**
 * The contract between AdfurikunAppOpenAd and one network: init with the network's ad-info
 * entry, preload, play, and the reports back through WorkerListener. Subclasses read their state
 * through the getM…/setM… members.
 */
abstract class AppOpenAdWorker {

    /**
     * Every method here is called only from the matching notify… method.
     */
    interface WorkerListener {
        fun onLoadSuccess(adNetworkKey: String?)
        fun onLoadFail(adNetworkError: AdNetworkError?)
        fun onStartPlaying(data: AppOpenAdData)
        fun onAdClose(data: AppOpenAdData)
        fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
    }

    private var mGetInfo: GetInfo? = null
    private var mAppLogoIcon: Int? = null
    private var mOptions: Bundle? = null
    private var mIsTestMode = false
    /**
     * mIsLoading is true from preload until notifyLoadSuccess, notifyLoadError or destroy.
     * mIsPlaying is set by the subclass and cleared by a failed play, a close or destroy.
     */
    private var mIsLoading = false
    private var mIsPlaying = false
    /**
     * Set by notifyPlayFail and cleared only through setMIsFailedPlaying.
     */
    private var mIsFailedPlaying = false
    private var mSdkVersion = ""
    private var mWorkerListener: WorkerListener? = null

    abstract fun getAdNetworkKey(): String
    abstract fun getAdNetworkName(): String
    abstract fun isProvideTestMode(): Boolean
    protected abstract fun initWorker()
    abstract fun isCheckParams(options: Bundle?): Boolean
    abstract fun isPrepared(): Boolean

    fun init(detail: AdInfoDetail, getInfo: GetInfo?, appId: String?, userAgent: String?, adType: Int, appLogoIcon: Int?) {
        mGetInfo = getInfo
        mAppLogoIcon = appLogoIcon
        mOptions = detail.convertParamToBundle()
        mIsTestMode = detail.isTestMode
        LogUtil.debug("adfurikun", "${getLogPrefix()}: init for $appId, ad type $adType, user agent $userAgent")
        // initWorker runs last so that the subclass can already read getOptions and getMGetInfo.
        initWorker()
    }

    fun setWorkerListener(listener: WorkerListener?) {
        mWorkerListener = listener
    }

    /**
     * Subclasses call super.preload() to mark the load as running; AdNetworkWorker_9998 checks
     * getMIsLoading first so that repeat calls are ignored.
     */
    open fun preload() {
        mIsLoading = true
    }

    open fun play() {
        LogUtil.debug("adfurikun", "${getLogPrefix()}: play")
    }

    open fun destroy() {
        // Dropping the listener means a background load that ends after destroy reports to no one.
        mWorkerListener = null
        mIsLoading = false
        mIsPlaying = false
    }

    protected fun notifyLoadSuccess() {
        mIsLoading = false
        mWorkerListener?.onLoadSuccess(getAdNetworkKey())
    }

    protected fun notifyLoadError(errorCode: Int, errorMessage: String?) {
        mIsLoading = false
        mWorkerListener?.onLoadFail(AdNetworkError(getAdNetworkKey(), errorCode, errorMessage))
    }

    /**
     * Reports the start only; setting the playing flag is left to the subclass.
     */
    fun notifyPlaySuccess() {
        mWorkerListener?.onStartPlaying(AppOpenAdData(getAdNetworkKey()))
    }

    /**
     * A failed play ends the play and wraps the single network error in a FAILED_PLAYING error.
     */
    fun notifyPlayFail(errorCode: Int, errorMessage: String?) {
        mIsPlaying = false
        mIsFailedPlaying = true
        val error = AdNetworkError(getAdNetworkKey(), errorCode, errorMessage)
        mWorkerListener?.onFailedPlaying(
            AppOpenAdData(getAdNetworkKey()),
            AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.FAILED_PLAYING, listOf(error))
        )
    }

    protected fun notifyAdClose() {
        mIsPlaying = false
        mWorkerListener?.onAdClose(AppOpenAdData(getAdNetworkKey()))
    }

    /** Sends the event of a play that ran to its end. */
    protected fun sendFinishEvent() {
        AdfurikunEventTracker.sendFinish(getAdNetworkKey(), mGetInfo)
    }

    /** The log prefix: the network's key and name. */
    protected fun getLogPrefix(): String = "${getAdNetworkKey()}(${getAdNetworkName()})"

    /** The network's parameters from its ad-info entry. */
    protected fun getOptions(): Bundle? = mOptions

    /** Seconds the network may take to load: from the ad info in force, else the default. */
    protected fun getAdnwTimeout(): Int =
        mGetInfo?.currentAdInfo?.adInfoConfig?.adnwTimeout?.takeIf { it > 0 } ?: DEFAULT_ADNW_TIMEOUT

    /**
     * A null, empty or whitespace-only value is invalid.
     */
    protected fun isAdNetworkParamsValid(value: String?): Boolean = !value.isNullOrBlank()

    fun getMGetInfo(): GetInfo? = mGetInfo

    fun getMAppLogoIcon(): Int? = mAppLogoIcon

    fun getMIsTestMode(): Boolean = mIsTestMode

    fun getMSdkVersion(): String = mSdkVersion

    fun setMSdkVersion(version: String) {
        mSdkVersion = version
    }

    fun getMIsLoading(): Boolean = mIsLoading

    fun getMIsPlaying(): Boolean = mIsPlaying

    fun setMIsPlaying(playing: Boolean) {
        mIsPlaying = playing
    }

    fun getMIsFailedPlaying(): Boolean = mIsFailedPlaying

    fun setMIsFailedPlaying(failed: Boolean) {
        mIsFailedPlaying = failed
    }

    companion object {
        const val ADNETWORK_KEY_PANGLE = "8101"
        const val ADNETWORK_KEY_MINTEGRAL = "8102"
        const val ADNETWORK_KEY_HOUSE = "9998"
        private const val DEFAULT_ADNW_TIMEOUT = 10

        /** The worker of the network that the key names; null for any other key. */
        fun createWorker(adNetworkKey: String?): AppOpenAdWorker? = when (adNetworkKey) {
            // The Pangle and Mintegral workers receive their key in the constructor; the house
            // worker sets its own key.
            ADNETWORK_KEY_PANGLE -> AppOpenAdWorker_Pangle(ADNETWORK_KEY_PANGLE)
            ADNETWORK_KEY_MINTEGRAL -> AppOpenAdWorker_Mintegral(ADNETWORK_KEY_MINTEGRAL)
            ADNETWORK_KEY_HOUSE -> AdNetworkWorker_9998()
            else -> null
        }

        /**
         * Unknown keys come back unchanged, so a log shows the raw key rather than null.
         */
        fun convertAdNetworkKeyToName(adNetworkKey: String?): String? = when (adNetworkKey) {
            ADNETWORK_KEY_PANGLE -> "Pangle"
            ADNETWORK_KEY_MINTEGRAL -> "Mintegral"
            ADNETWORK_KEY_HOUSE -> "House"
            else -> adNetworkKey
        }
    }
}
