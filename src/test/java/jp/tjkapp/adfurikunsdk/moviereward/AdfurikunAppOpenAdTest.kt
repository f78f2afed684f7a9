/*
 * Runs AdfurikunAppOpenAd against the local ad server from ServerTest and checks the callback
 * lines that the listener records and the events that the server receives. Each test builds an ad
 * for an app id whose ad info comes from the example data or from server.adInfo, loads it through
 * loadAndWait and, where it plays, runs the main looper until the start and close lines arrive.
 * The weight tests call Util.convertSameAdNetworkWeight, AdInfo.sortOnHybrid and
 * RandomWeightSelector directly to check how weights order or drop entries.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError.MovieErrorType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdfurikunAppOpenAdTest : ServerTest() {
    @Test
    fun loadsPlaysAndClosesAnAdOfTheServersNetwork() {
        val ad = appOpenAd("example_pangle", listener)
        loadAndWait(ad)
        assertTrue(ad.isPrepared)

        ad.play(newActivity())
        runUntil { listener.calls.size == 3 }
        assertEquals(listOf("prepareSuccess", "start 8101", "close 8101"), listener.calls)
        // The ad_load event is awaited with runUntil because it may reach the server after the
        // callbacks.
        runUntil { server.server.events().any { JSONObject(it).getString("event") == "ad_load" } }
    }

    @Test
    fun aSecondLoadWhileOneRunsIsRefusedWithLoading() {
        val ad = appOpenAd("example_pangle", listener)
        ad.load(5000)
        // Both loads are issued before the looper runs, so the refusal of the second is recorded
        // ahead of the first load's success.
        ad.load(5000)
        runUntil { listener.calls.size == 2 }
        assertEquals(listOf("prepareFailure LOADING", "prepareSuccess"), listener.calls)
    }

    @Test
    fun anUnknownAppIdGivesApiRequestFailure() {
        loadAndWait(appOpenAd("unknown_app", listener))
        assertEquals(listOf("prepareFailure API_REQUEST_FAILURE"), listener.calls)
    }

    @Test
    fun noUsableNetworkGivesNoAdWithTheErrorsOfTheNetworksTried() {
        // The entries are one with key 0000 and no param, a Pangle entry whose slot is a single
        // space, and a valid Pangle entry whose load the flag set next makes fail.
        server.adInfo("none", adInfoJson("""{"adnetwork_key": "0000"}""", pangleEntry(slot = " "), pangleEntry()))
        PAGAppOpenAd.failNextLoad = true
        loadAndWait(appOpenAd("none", listener))
        assertEquals(listOf("prepareFailure NO_AD"), listener.calls)
        // The error list holds only the failed load, as key 8101 with code 20001; the first two
        // entries add nothing to it.
        assertEquals(listOf("8101" to 20001), listener.error?.errors?.map { it.adNetworkKey to it.errorCode })
    }

    @Test
    fun aNetworkSlowerThanTheTimeoutGivesNoAdAndItsLateAdIsDropped() {
        val ad = appOpenAd("example_pangle", listener)
        loadAndWait(ad)
        // The cached ad info is used now, so only the network's load (300 ms) runs against 100 ms.
        loadAndWait(ad, timeout = 100)
        // Waits past the network's late ad; the expected calls show that no second prepareSuccess
        // follows, and the timeout failure carries no per-network errors.
        runFor(600)
        assertEquals(listOf("prepareSuccess", "prepareFailure NO_AD"), listener.calls)
        assertNull(listener.error?.errors)
    }

    @Test
    fun destroyEndsTheInstancesTimeoutThread() {
        // Counts the live threads with this name: creating one ad adds exactly one, and after
        // destroy the count is awaited because the thread ends some time later.
        fun threads() = Thread.getAllStackTraces().keys.count { it.name == "adfurikun_app_open_ads" }
        val before = threads()
        val ad = appOpenAd("example_pangle", listener)
        assertEquals(before + 1, threads())
        ad.destroy()
        runUntil { threads() == before }
    }

    @Test
    fun theFrequencyCapAndTheIntervalRefuseLoads() {
        val capped = appOpenAd("example_frequency", listener)
        loadAndWait(capped)
        capped.play(newActivity())
        // After one play has closed, the next load of the same app id is refused by its frequency
        // cap, which the example data for example_frequency sets.
        runUntil { listener.calls.last() == "close 8101" }
        loadAndWait(capped)
        assertEquals("prepareFailure PLAYBACK_FREQUENCY_FAILURE", listener.calls.last())

        // With interval 3, stored counts 1 and 2 are refused, each refusal counting one up; 3 passes.
        listener.calls.clear()
        server.adInfo("interval", adInfoJson(pangleEntry(), config = """{"playback_frequency_interval": 3}"""))
        val interval = appOpenAd("interval", listener)
        FileUtil.savePlaybackFrequencyInterval("interval")
        repeat(3) { loadAndWait(interval) }
        assertEquals(
            listOf("prepareFailure PLAYBACK_FREQUENCY_INTERVAL_FAILURE", "prepareFailure PLAYBACK_FREQUENCY_INTERVAL_FAILURE", "prepareSuccess"),
            listener.calls
        )
    }

    @Test
    fun aCrashFlagLeftSetMakesTheNextLoadSkipTheCachedCopy() {
        val ad = appOpenAd("example_pangle", listener)
        loadAndWait(ad)
        loadAndWait(ad)
        // The second load reuses the cached ad info, so the server sees only one info request.
        assertEquals(1, server.server.getInfoRequests().size)

        // With the crash flag saved for this app id, the next load fetches the ad info again
        // although a cached copy exists, and all three loads still succeed.
        FileUtil.saveAdfCrashFlg("example_pangle")
        loadAndWait(ad)
        assertEquals(2, server.server.getInfoRequests().size)
        assertEquals(listOf("prepareSuccess", "prepareSuccess", "prepareSuccess"), listener.calls)
    }

    /**
     * A null weight gives an empty weight map, which convertSameAdNetworkWeight reads as weight 0
     * for the region.
     */
    private fun detail(key: String, weight: Int?): AdInfoDetail {
        val weights = if (weight == null) "{}" else """{"${Util.getCountryCodeFromRegion()}": $weight}"""
        return AdInfoDetail(JSONObject("""{"adnetwork_key": "$key", "weight": $weights}"""))
    }

    private fun keys(details: List<AdInfoDetail>) = details.map { it.adNetworkKey }

    @Test
    fun waterfallKeepsThePositiveWeightsHighestFirstAndShufflesEqualOnes() {
        // Weights a=1, b=0, c=5, d=none and e=5: b and d are dropped, and c and e tie at 5 ahead
        // of a in either order. Over 100 runs both orders appear unless chance misses one, which
        // has odds of 2^-99.
        val details = arrayListOf(detail("a", 1), detail("b", 0), detail("c", 5), detail("d", null), detail("e", 5))
        val orders = (1..100).map { keys(Util.convertSameAdNetworkWeight(details)) }.toSet()
        assertEquals(setOf(listOf("c", "e", "a"), listOf("e", "c", "a")), orders)
        // A list with only zero and missing weights gives an empty result.
        assertTrue(Util.convertSameAdNetworkWeight(arrayListOf(detail("b", 0), detail("d", null))).isEmpty())
    }

    @Test
    fun hybridDrawsTheWeightedEntriesFirstThenKeepsTheServersOrder() {
        val json = adInfoJson(
            """{"adnetwork_key": "zero1"}""",
            """{"adnetwork_key": "light", "weight": {"${Util.getCountryCodeFromRegion()}": 1}}""",
            """{"adnetwork_key": "zero2", "weight": {"${Util.getCountryCodeFromRegion()}": 0}}""",
            """{"adnetwork_key": "heavy", "weight": {"${Util.getCountryCodeFromRegion()}": 9}}""",
            mode = "HYBRID"
        )
        var heavyFirst = 0
        repeat(1000) {
            // Each round parses a fresh AdInfo so that the previous sort does not carry over.
            val adInfo = AdInfo(JSONObject(json))
            adInfo.sortOnHybrid()
            val order = keys(adInfo.adInfoDetailArray)
            // The two entries without a positive weight stay last, in the server's order.
            assertEquals(listOf("zero1", "zero2"), order.drop(2))
            if (order[0] == "heavy") heavyFirst++
        }
        // If heavy and light are drawn in proportion to weights 9 and 1, heavy comes first 9 times
        // in 10, an expected 900 of 1000; the 850..950 band allows for chance.
        assertTrue("heavy first $heavyFirst of 1000", heavyFirst in 850..950)
    }

    @Test
    fun randomDropsTheEntriesOfNoWeight() {
        val region = Util.getCountryCodeFromRegion()
        server.adInfo("random", adInfoJson(mintegralEntry(weight = """{"$region": 0}"""), pangleEntry(weight = """{"$region": 3}"""), mode = "RANDOM"))
        PAGAppOpenAd.failNextLoad = true
        loadAndWait(appOpenAd("random", listener))
        assertEquals(listOf("prepareFailure NO_AD"), listener.calls)
        // In RANDOM mode the Mintegral entry of weight 0 is never tried, so only the failed Pangle
        // load (8101) is listed.
        assertEquals(listOf("8101"), listener.error?.errors?.map { it.adNetworkKey })

        val selector = RandomWeightSelector()
        selector.add("zero", 0, null)
        selector.add("one", 1, "one")
        // The total weight is 1, so Random.nextInt(1) gives 0: "zero" is skipped for its weight 0,
        // then 0 < 1 picks "one" and removes it. The next call finds a total of 0 and returns
        // null.
        assertEquals("one", selector.nextEntity()?.userdata)
        assertNull(selector.nextEntity())
    }
}
