package jp.tjkapp.adfurikunsdk.moviereward

import adserver.AdServerStandIn
import android.app.Activity
import android.os.Looper
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app-side callbacks, as lines like "prepareFailure NO_AD" or "close 8101". */
class RecordingListener : AdfurikunAppOpenAdListener {
    val calls = mutableListOf<String>()
    var error: AdfurikunMovieError? = null

    override fun onPrepareSuccess(appId: String?) {
        calls += "prepareSuccess"
    }

    override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) {
        calls += "prepareFailure ${error?.errorType}"
        this.error = error
    }

    override fun onStartPlaying(data: AppOpenAdData) {
        calls += "start ${data.adnetworkKey}"
    }

    override fun onAdClose(data: AppOpenAdData) {
        calls += "close ${data.adnetworkKey}"
    }

    override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
        calls += "failedPlaying ${data.adnetworkKey}"
        this.error = error
    }
}

/** The ad-server stand-in on the port of adfurikun_api_url, serving a fresh copy of the example data. */
class TestServer {
    val data: Path = Files.createTempDirectory("adserver")
    val server: AdServerStandIn

    init {
        File("stubs/server/data").copyRecursively(data.toFile())
        val url = URL(RuntimeEnvironment.getApplication().getString(R.string.adfurikun_api_url))
        server = AdServerStandIn(url.port, data).start()
    }

    /** Serves [json] as the ad info of [appId]. */
    fun adInfo(appId: String, json: String) {
        Files.writeString(data.resolve("getinfo").resolve("$appId.json"), json)
    }

    fun stop() {
        server.stop()
        data.toFile().deleteRecursively()
    }
}

/** A test with the ad-server stand-in running and the app's callbacks recorded. */
abstract class ServerTest {
    protected lateinit var server: TestServer
    protected val listener = RecordingListener()

    @Before
    fun startServer() {
        server = TestServer()
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** Loads [ad] and runs until the listener hears of it. */
    protected fun loadAndWait(ad: AdfurikunAppOpenAd, timeout: Long = 5000) {
        val before = listener.calls.size
        ad.load(timeout)
        runUntil { listener.calls.size > before }
    }
}

/** Ad info JSON of [mode] listing [networks], each an entry's JSON. */
fun adInfoJson(vararg networks: String, mode: String = "WATERFALL", config: String = "{}") =
    """{"delivery_weight_mode": "$mode", "config": $config, "ad_networks": [${networks.joinToString()}]}"""

fun pangleEntry(slot: String = "slot", weight: String = "{}") =
    """{"adnetwork_key": "8101", "weight": $weight, "param": {"appid": "app", "ad_slot_id": "$slot"}}"""

fun mintegralEntry(unit: String = "unit", weight: String = "{}") =
    """{"adnetwork_key": "8102", "weight": $weight, "param": {"app_key": "key", "app_id": "app", "placement_id": "placement", "unit_id": "$unit"}}"""

/** Runs the main looper, its clock in step with real time, until [done] or [timeoutMs] pass. */
fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (!done()) {
        if (System.nanoTime() > end) {
            fail("condition not reached in $timeoutMs ms")
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Runs the main looper for [ms], its clock in step with real time. */
fun runFor(ms: Long) {
    val end = System.nanoTime() + ms * 1_000_000
    runUntil(ms + 5_000) { System.nanoTime() > end }
}

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

fun appOpenAd(appId: String, listener: AdfurikunAppOpenAdListener) =
    AdfurikunAppOpenAd(appId, RuntimeEnvironment.getApplication()).apply { setAdfurikunAppOpenAdListener(listener) }

/** Opens the activity that [from] started, as the system would, and returns it resumed. */
fun <T : Activity> openStarted(from: Activity, type: Class<T>): T {
    runUntil { shadowOf(from).peekNextStartedActivity() != null }
    return Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()
}
