/*
 * Loads and shows one app-open ad for an app id by walking a list of ad networks in order until
 * one of them loads. The constructor builds two GetInfo objects on one session id: loadGetInfo
 * feeds load() and its listener, which pass the ad info through frequency checks into
 * handleAdInfo. handleAdInfo orders the network list and starts loadNextWorker, and workerListener
 * either keeps the loaded worker as preparedWorker or moves to the next entry. cacheGetInfo serves
 * initialize(), which may set up workers early, and is refreshed after an ad closes. Most state
 * changes run on the main thread, and play() only works after onPrepareSuccess has been delivered.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import java.util.UUID

class AdfurikunAppOpenAd(
    val appId: String?,
    context: Context
) {

    /**
     * Network entries for the current load, in the order they are tried; set back to null by every
     * load so that handleAdInfo builds it again.
     */
    private var adInfoDetails: ArrayList<AdInfoDetail>? = null
    /**
     * Position in adInfoDetails of the network being tried; -1 means none has been tried yet for
     * this load.
     */
    private var index: Int = -1
    private var loading = false
    private var initialized = false
    private var initSent = false
    private var playing = false
    private var loadGetInfo: GetInfo? = null
    private var loadListener: GetInfo.GetInfoListener? = null
    private var cacheGetInfo: GetInfo? = null
    private var prepareListener: GetInfo.GetInfoListener? = null
    private var listener: AdfurikunAppOpenAdListener? = null
    private var currentWorker: AppOpenAdWorker? = null
    private var preparedWorker: AppOpenAdWorker? = null
    /**
     * Load failures gathered from the networks during one load and passed to onPrepareFailure; a
     * timeout sets it to null first, so a timeout failure carries no network errors.
     */
    private var errors: MutableList<AdNetworkError>? = null
    /**
     * Absolute deadline in epoch milliseconds for the current load; 0 means no deadline has been
     * set.
     */
    private var timeoutTime: Long = 0
    private var handler: Handler? = null
    private var appLogoIcon: Int? = null
    private var userAgent: String? = null

    init {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad init called")
        AdfurikunEventTracker.setInitTime(appId)
        AdfurikunSdk.init(context)

        val sessionId = UUID.randomUUID().toString()
        AdfurikunSdk.getMainThreadHandler()?.post {
            userAgent = GlossomAdsDevice.getUserAgent(AdfurikunSdk.getAppContext())
        }
        if (appId != null) {
            FileUtil.saveSessionId(appId, sessionId)
        }

        loadGetInfo = GetInfo(
            appId ?: "",
            userAgent,
            27,
            sessionId
        ).apply {
            getInfoListener = getOrCreateLoadListener()
        }

        cacheGetInfo = GetInfo(
            appId ?: "",
            userAgent,
            27,
            sessionId
        ).apply {
            getInfoListener = getOrCreatePrepareListener()
        }

        // タイムアウト確認用のHandler
        val thread = HandlerThread("adfurikun_app_open_ads")
        // The timeout task waits on this background thread, then checks on the main thread, where
        // load and the worker callbacks run.
        thread.start()
        handler = Handler(thread.looper)
    }

    /**
     * Becomes true when a worker loads and false again once play() hands that worker off.
     */
    val isPrepared: Boolean
        get() = preparedWorker != null

    @Synchronized
    fun load(timeout: Long) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad load($timeout) called. isLoading: $loading")
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (loading) {
                listener?.onPrepareFailure(appId, AdfurikunMovieError(AdfurikunMovieError.MovieErrorType.LOADING))
                return@post
            }
            loading = true
            waitingForAdInfo = false
            // Example: load(5000) at time t gives a deadline of t+5000, and load(0) or a negative
            // timeout gives t+3000.
            timeoutTime = when {
                timeout <= 0L -> System.currentTimeMillis() + 3000 // デフォルト
                else -> timeout + System.currentTimeMillis()
            }

            // 毎回最初から広告をロード
            index = -1
            adInfoDetails = null
            currentWorker = null

            // エラー初期化
            errors = ArrayList()

            // The delay is the time left until the deadline, so timeoutTask runs once the load has
            // used up its time.
            handler?.postDelayed(timeoutTask, timeoutTime - System.currentTimeMillis())

            // ユーザーが loadしてからGetInfoを開始
            val getInfo = loadGetInfo ?: return@post

            // GetInfoデータの取得
            AdfurikunEventTracker.setRequestGetinfoTime(appId)

            // While the crash flag is still set for this app id, the cached ad info is skipped and
            // fresh info is requested instead.
            if (FileUtil.isAdfCrashFlg(appId)) {
                getInfo.forceUpdate()
                return@post
            }
            val adInfo = getInfo.adInfoCache
            if (adInfo == null) {
                getInfo.forceUpdate()
            } else {
                // The flag is set before the cached info is used and is removed again on load
                // success, on final load failure or when the ad closes.
                FileUtil.saveAdfCrashFlg(appId)
                getInfo.setAdInfo(adInfo)
                AdfurikunEventTracker.setResponseGetinfoTime(appId)
                if (checkPlaybackFrequency(adInfo)) {
                    handleAdInfo(adInfo)
                }
            }
        }
    }

    /**
     * Does nothing if the load has already ended, for example after success or failure removed it
     * or a new load reset the state.
     */
    private val timeoutTask = Runnable {
        AdfurikunSdk.getMainThreadHandler()?.post {
            if (loading) {
                checkTimeout()
            }
        }
    }

    /**
     * Returns true when the deadline has passed, after stopping the load, destroying the worker
     * that is loading and reporting NO_AD; callers must stop their own work when it returns true.
     */
    private fun checkTimeout(): Boolean {
        if (isTimedOut) {
            loading = false

            // 広告リストをクリア
            index = -1
            adInfoDetails = null
            currentWorker?.destroy()
            currentWorker = null

            // エラーをクリア
            errors = null
            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            return true
        }
        return false
    }

    /**
     * Returns false after reporting a failure when a limit blocks playback; a read error is
     * swallowed and lets the load go on.
     */
    private fun checkPlaybackFrequency(adInfo: AdInfo): Boolean {
        try {
            val config: AdInfoConfig = adInfo.adInfoConfig

            // 再生頻度制限
            val playbackFrequency = config.playbackFrequency
            // With a limit of 3, a stored count of 3 or more blocks this load; a limit of 0 turns
            // the check off.
            if (playbackFrequency > 0 && FileUtil.getPlaybackFrequency(appId) >= playbackFrequency) {
                notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_FAILURE)
                return false
            }

            // 広告再生間隔制限
            val interval = config.playbackFrequencyInterval
            val count = FileUtil.getPlaybackFrequencyInterval(appId)
            // Only every interval-th request may pass. With interval 3, stored counts 0, 3 and 6
            // pass, while 1, 2, 4 and 5 are rejected after the count is saved again.
            if (interval > 1 && count > 0 && (count < interval || count % interval > 0)) {
                FileUtil.savePlaybackFrequencyInterval(appId)
                notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.PLAYBACK_FREQUENCY_INTERVAL_FAILURE)
                return false
            }
        } catch (e: Exception) {
        }
        return true
    }

    /**
     * Ends the load and cancels the timeout right away, but the listener is called later on the
     * main thread.
     */
    private fun notifyPrepareFailure(errorType: AdfurikunMovieError.MovieErrorType) {
        loading = false
        handler?.removeCallbacks(timeoutTask)
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareFailure returned. error: ${errorType.name}")
        AdfurikunSdk.getMainThreadHandler()?.post {
            listener?.onPrepareFailure(appId, AdfurikunMovieError(errorType, errors))
        }
    }

    private val isTimedOut: Boolean
        get() = timeoutTime > 0 && timeoutTime < System.currentTimeMillis()

    @Synchronized
    fun play(activity: Activity) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad play called. isPlaying: $playing")
        AdfurikunSdk.getMainThreadHandler()?.post {
            // Does nothing when no worker has loaded or an ad is already showing, so calling it
            // repeatedly shows at most one ad.
            preparedWorker?.takeIf { !playing }?.let { worker ->
                FileUtil.savePlaybackFrequency(appId)
                FileUtil.savePlaybackFrequencyInterval(appId)
                FileUtil.saveAdfCrashFlg(appId)
                AdfurikunSdk.setActivity(activity)
                playing = true
                worker.play()
                // The worker is used once; another load() is needed before the next play().
                preparedWorker = null
            }
        }
    }

    fun setAdfurikunAppOpenAdListener(listener: AdfurikunAppOpenAdListener?) {
        this.listener = listener
    }

    private val workerListener = object : AppOpenAdWorker.WorkerListener {

        // A load that finishes after the deadline is still reported as NO_AD through checkTimeout,
        // and its worker is destroyed.
        override fun onLoadSuccess(adNetworkKey: String?) {
            handler?.removeCallbacks(timeoutTask)
            FileUtil.removeAdfCrashFlg(appId)
            if (this@AdfurikunAppOpenAd.checkTimeout()) return
            loading = false

            preparedWorker = currentWorker
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onPrepareSuccess returned. adnetworkKey: $adNetworkKey")
            AdfurikunSdk.getMainThreadHandler()?.post {
                listener?.onPrepareSuccess(appId)
            }
        }

        override fun onLoadFail(adNetworkError: AdNetworkError?) {
            // 広告リストが空、または広告リストの最後以上までいっている場合
            val size: Int = adInfoDetails?.size ?: 0
            adNetworkError?.let { errors?.add(it) }
            // Example with 2 entries: failures at index 0 and 1 try the next entry. At index 2 the
            // lookup gives null and loadNextWorker calls back here with null, so 2 > 2 is false
            // and NO_AD is reported.
            if (size > index) {
                loadNextWorker()
            } else {
                FileUtil.removeAdfCrashFlg(appId)
                if (this@AdfurikunAppOpenAd.checkTimeout()) return
                notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.NO_AD)
            }
        }

        override fun onStartPlaying(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onStartPlaying returned. adnetworkKey: ${data.adnetworkKey}")
            listener?.onStartPlaying(data)
        }

        override fun onAdClose(data: AppOpenAdData) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onAdClose returned. adnetworkKey: ${data.adnetworkKey}")
            FileUtil.removeAdfCrashFlg(appId)
            // Clearing the flag here lets play() show the next prepared ad.
            playing = false
            listener?.onAdClose(data)
            // Asks for fresh ad info after each shown ad; the answer goes to the prepare listener.
            cacheGetInfo?.forceUpdate()
        }

        override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
            AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad onFailedPlaying returned. adnetworkKey: ${data.adnetworkKey}, error: ${error?.errorType?.name}")
            playing = false
            listener?.onFailedPlaying(data, error)
        }
    }

    @Synchronized
    private fun loadNextWorker() {
        // Calls itself for each network that cannot be created or has bad parameters, so it moves
        // on through the list until a worker starts or the list ends.
        if (checkTimeout()) return
        val adInfoDetail = nextInfoDetail
        if (null == adInfoDetail) {
            loading = false
            // Sends the end of the list through onLoadFail so the final failure is reported in one
            // place.
            workerListener.onLoadFail(null)
        } else {
            val key = adInfoDetail.adNetworkKey
            LogUtil.debug_w("adfurikun", "作成対象: $key")
            val worker: AppOpenAdWorker? = AppOpenAdWorker.createWorker(key)
            if (null == worker || !worker.isCheckParams(adInfoDetail.convertParamToBundle())) {
                LogUtil.detail_i("adfurikun", "作成できない: $key")
                loadNextWorker()
            } else {
                currentWorker = worker
                // An exception here counts as this network's load failure, so the next one is tried.
                AdfurikunSdk.getMainThreadHandler()?.post {
                    try {
                        worker.init(adInfoDetail, loadGetInfo, appId, userAgent, 27, appLogoIcon)
                        worker.setWorkerListener(workerListener)
                        worker.preload()
                        LogUtil.detail_i("adfurikun", "作成した: $key")
                    } catch (e: Exception) {
                        workerListener.onLoadFail(AdNetworkError(key, null, e.message))
                    }
                }
            }
        }
    }

    // initialize後、ワーカーの事前初期化を待っているかどうか
    private var waitingForAdInfo = false

    /**
     * Only the first call has any effect. It either uses the cached ad info now or waits for the
     * prepare listener to deliver new info.
     */
    fun initialize(appLogoIcon: Int? = null) {
        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad initialize called. appLogoIcon: $appLogoIcon")
        if (initialized) return
        initialized = true
        waitingForAdInfo = true
        this.appLogoIcon = appLogoIcon
        cacheGetInfo?.let { getInfo ->
            getInfo.adInfoCache?.also {
                prepareWorkers(it)
            } ?: getInfo.forceUpdate()
        }
    }

    private fun prepareWorkers(adInfo: AdInfo?) {
        // 広告リクエストをしているときにreturnする
        if (loading || !waitingForAdInfo) return

        // インスタンス作成
        AdfurikunSdk.getMainThreadHandler()?.post {
            initWorkers(adInfo)
        }
        waitingForAdInfo = false
    }

    /**
     * Sets up at most one worker for each network name so that their SDKs are ready early. These
     * workers are not preloaded and are not kept, and any exception stops the setup without a
     * report.
     */
    private fun initWorkers(adInfo: AdInfo?) {
        try {
            if (null == adInfo || null == adInfo.adInfoDetailArray) {
                return
            }
            val encountered: MutableSet<String?> = HashSet()
            for (detail: AdInfoDetail in adInfo.adInfoDetailArray) {
                val key = detail.adNetworkKey
                val abbreviation = AppOpenAdWorker.convertAdNetworkKeyToName(key)
                if (!encountered.contains(abbreviation)) {
                    AppOpenAdWorker.createWorker(key).let {
                        if (it != null && it.isCheckParams(detail.convertParamToBundle())) {
                            it.init(detail, loadGetInfo, appId, userAgent, 27, appLogoIcon)
                            encountered.add(abbreviation)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    private val nextInfoDetail: AdInfoDetail?
        get() {
            try {
                // The index moves forward even when the lookup fails, which onLoadFail compares
                // against the list size.
                val next = ++index
                // An index past the end throws, and the catch below turns this into null.
                return adInfoDetails?.get(next)
            } catch (e: Exception) {
                // 取得失敗なので、何もしない
            }
            return null
        }

    @Synchronized
    private fun handleAdInfo(adInfo: AdInfo?) {
        if (adInfo == null)
            return

        AdfurikunEventTracker.setResponseGetinfoTime(appId)

        // The app init event is sent once per instance, and a load event with a new load id is
        // sent for every handled load.
        if (!initSent) {
            initSent = true
            AdfurikunEventTracker.sendAppInit(getInfo = loadGetInfo)
        }

        loadGetInfo?.also {
            it.createLoadId()
            AdfurikunEventTracker.sendAdLoad(getInfo = it)
        }

        try {
            when (adInfo.deliveryWeightMode) {
                DeliveryWeightMode.WATERFALL -> {
                    // The list is only replaced when the converted list has entries; an empty
                    // result leaves the original order.
                    val adInfoDetailArray: ArrayList<AdInfoDetail> = Util.convertSameAdNetworkWeight(adInfo.adInfoDetailArray)
                    if (adInfoDetailArray.size > 0) {
                        val details = adInfo.adInfoDetailArray
                        details.clear()
                        details.addAll(adInfoDetailArray)
                    }
                }
                DeliveryWeightMode.HYBRID -> {
                    adInfo.sortOnHybrid()
                }
                else -> {
                }
            }
        } catch (e: Exception) {
        }

        // Because load() sets adInfoDetails to null, a new list is built here for each load.
        adInfoDetails = this.adInfoDetails ?: buildDetailList(adInfo)

        loadNextWorker()
    }

    /**
     * In RANDOM mode, reorders the ad info's own list by weighted draws using each network's
     * weight for the device's region, with 0 when the region has no entry. A draw that returns
     * null is skipped, so the list can get shorter. In other modes, or on an exception, the list
     * is returned unchanged.
     */
    private fun buildDetailList(adInfo: AdInfo): ArrayList<AdInfoDetail> {
        val adInfoDetailArray = ArrayList<AdInfoDetail>()
        if (DeliveryWeightMode.RANDOM == adInfo.deliveryWeightMode) {
            try {
                val adInfoDetails = adInfo.adInfoDetailArray
                val count = adInfoDetails.size
                if (count > 0) {
                    for (detail in adInfoDetails) {
                        adInfoDetailArray.add(detail)
                    }
                    val selector = RandomWeightSelector()
                    var weight: Int
                    val region = Util.getCountryCodeFromRegion()
                    for (i in 0 until count) {
                        weight = 0
                        val detail: AdInfoDetail = adInfoDetailArray.get(i)
                        val weights = detail.weight
                        if (weights != null && weights.containsKey(region)) {
                            weight = weights.get(region) ?: 0
                        }
                        selector.add(detail.adNetworkKey, weight, detail)
                    }
                    adInfoDetails.clear()
                    weight = 0
                    // The variable weight is reused here as the draw counter, so there are exactly
                    // count draws.
                    while (weight < count) {
                        val drawn = selector.nextEntity()?.userdata as? AdInfoDetail
                        if (null != drawn) {
                            adInfoDetails.add(drawn)
                        }
                        weight++
                    }
                    return adInfoDetails
                }
            } catch (e: Exception) {
            }
        }
        return adInfo.adInfoDetailArray
    }

    @Synchronized
    fun destroy() {

        AdfurikunDebugLogEventManager.addDebugLogEvent(appId, "appopenad destroy called")

        loadGetInfo?.destroy()
        loadGetInfo = null
        loadListener = null

        cacheGetInfo?.destroy()
        cacheGetInfo = null
        prepareListener = null

        adInfoDetails?.clear()
        adInfoDetails = null

        errors = null

        currentWorker?.destroy()
        currentWorker = null

        preparedWorker?.destroy()
        preparedWorker = null

        // quitSafely lets messages that are already due finish, then ends the timeout thread;
        // pending timeout tasks for later are dropped.
        handler?.looper?.quitSafely()
    }

    /**
     * Created once and reused. Its results only matter while a load is running, and both a null
     * result and a failed request end that load with API_REQUEST_FAILURE.
     */
    private fun getOrCreateLoadListener(): GetInfo.GetInfoListener? {
        if (loadListener == null) {
            loadListener = object : GetInfo.GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    if (loading) {
                        if (null == adInfo) {
                            notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                        } else {
                            if (checkPlaybackFrequency(adInfo)) {
                                handleAdInfo(adInfo)
                            }
                        }
                    }
                }

                override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                    if (loading) {
                        notifyPrepareFailure(AdfurikunMovieError.MovieErrorType.API_REQUEST_FAILURE)
                    }
                }
            }
        }
        return loadListener
    }

    /**
     * Routes the ad info for the cached request to prepareWorkers; a failed request stops the
     * waiting, so no early setup happens.
     */
    private fun getOrCreatePrepareListener(): GetInfo.GetInfoListener? {
        if (prepareListener == null) {
            prepareListener = object : GetInfo.GetInfoListener {
                override fun updateSuccess(adInfo: AdInfo?) {
                    prepareWorkers(adInfo)
                }

                override fun updateFail(failType: Int, reason: String?, e: Exception?) {
                    waitingForAdInfo = false
                }
            }
        }
        return prepareListener
    }
}
