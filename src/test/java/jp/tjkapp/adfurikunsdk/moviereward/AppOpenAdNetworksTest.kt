/*
 * Checks the per-network paths for Pangle (8101) and Mintegral (8102): Mintegral's splash shown in
 * AdfurikunAppOpenAdActivity, falling through entries with bad parameters or failed loads,
 * initialize preparing one entry per network, and workers rejecting blank keys with a severe_error
 * event. Entries come from pangleEntry and mintegralEntry, and MBSplashHandler.failNextLoad makes
 * the next Mintegral load fail.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.view.ViewGroup
import com.mbridge.msdk.out.MBSplashHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppOpenAdNetworksTest : ServerTest() {
    @Test
    fun mintegralShowsItsSplashInTheAppOpenAdActivity() {
        val ad = appOpenAd("example_mintegral", listener)
        loadAndWait(ad)
        val activity = newActivity()
        ad.play(activity)

        val screen = openStarted(activity, AdfurikunAppOpenAdActivity::class.java)
        val content = screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // The content root holds exactly one view, the splash container.
        assertEquals(1, content.childCount)
        assertEquals(listOf("prepareSuccess", "start 8102"), listener.calls)

        // The close arrives with no tap, after which the screen is finishing and a finish event is
        // sent.
        runUntil { listener.calls.size == 3 }
        assertEquals("close 8102", listener.calls.last())
        assertTrue(screen.isFinishing)
        runUntil { server.server.events().any { JSONObject(it).getString("event") == "finish" } }
    }

    @Test
    fun anEntryWithBadParametersOrALoadErrorFallsThroughToTheNextNetwork() {
        // The blank-slot Pangle entry is skipped and Mintegral's load fails, so the third entry is
        // the one that plays.
        server.adInfo("fallthrough", adInfoJson(pangleEntry(slot = ""), mintegralEntry(), pangleEntry()))
        MBSplashHandler.failNextLoad = true
        val ad = appOpenAd("fallthrough", listener)
        loadAndWait(ad)
        ad.play(newActivity())
        runUntil { listener.calls.size == 2 }
        assertEquals(listOf("prepareSuccess", "start 8101"), listener.calls)
    }

    @Test
    fun initializePreparesOnlyTheFirstUsableEntryOfEachNetwork() {
        server.adInfo("prepare", adInfoJson(pangleEntry(slot = ""), pangleEntry("first"), pangleEntry("second"), mintegralEntry()))
        appOpenAd("prepare", listener).initialize()
        fun initLogs(name: String) = ShadowLog.getLogsForTag("adfurikun").count { it.msg == "$name: init" }
        // Waits for Mintegral's init log before counting Pangle's, and only the "first" Pangle
        // entry logs an init: the blank-slot entry and "second" do not.
        runUntil { initLogs("8102(Mintegral)") == 1 }
        assertEquals(1, initLogs("8101(Pangle)"))
    }

    @Test
    fun aBlankKeyAtInitSendsASevereErrorAndLeavesTheWorkerUnprepared() {
        AdfurikunSdk.init(RuntimeEnvironment.getApplication())
        val getInfo = GetInfo("blank", null, 27, "session")
        for (entry in listOf(pangleEntry(slot = ""), mintegralEntry(unit = ""))) {
            val detail = AdInfoDetail(JSONObject(entry))
            val worker = AppOpenAdWorker.createWorker(detail.adNetworkKey)!!
            worker.init(detail, getInfo, "blank", null, 27, null)
            worker.preload()
            runFor(500)
            // After 500 ms a worker with a blank slot or unit is still not prepared.
            assertFalse(worker.isPrepared())
        }
        fun severeErrors() = server.server.events().map { JSONObject(it) }.filter { it.getString("event") == "severe_error" }
        runUntil { severeErrors().size == 2 }
        val errors = severeErrors()
        // One severe_error event is sent per worker, and the message names its network before the
        // colon.
        assertEquals(listOf("8101(Pangle)", "8102(Mintegral)"), errors.map { it.getString("message").substringBefore(':') })
    }
}
