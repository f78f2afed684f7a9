/*
 * Drives the example screen end to end in one Robolectric app, against a local ad server on the
 * port of the library's API URL. Each run is driven by a loop that advances the main looper in 20
 * ms steps and also sleeps 20 ms of wall time, so the library's background threads can move
 * forward. After each step, openStartedAdScreen builds whatever screen the ad started.
 */
package jp.tjkapp.adfurikunsdk.example

import adserver.AdServerStandIn
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import java.net.URL
import java.nio.file.Paths
import java.time.Duration
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAdActivity
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunRewardAd
import jp.tjkapp.adfurikunsdk.moviereward.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Runs ExampleActivity under Robolectric (the host) against the ad-server stand-in, with the main
 * looper in real time: it opens each activity that the ad starts, clicks the house ad's close
 * button once it shows, and ends when the example screen has finished, -Druns times in one app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val port = URL(app.getString(R.string.adfurikun_api_url)).port
        val server = AdServerStandIn(port, Paths.get("stubs/server/data")).start()
        val appId = System.getProperty("appId")
        repeat(System.getProperty("runs").toInt()) {
            println("== example screen for $appId")
            val intent = Intent(app, ExampleActivity::class.java).putExtra(ExampleActivity.EXTRA_APP_ID, appId)
            val example = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            // Each run gives up after 30 seconds of wall time, even if the screen never finishes,
            // so a stuck ad cannot hang the test.
            val end = System.currentTimeMillis() + 30_000
            while (!example.isFinishing && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
                openStartedAdScreen(example)
            }
        }
        // Events are posted from background threads, so this pause gives them time to reach the
        // server before they are counted.
        Thread.sleep(500)
        println("== the ad server received ${server.events().size} events")
        server.stop()
    }

    /**
     * The ad screen opened last. It is set to null once its close button has been clicked, so the
     * button is not clicked again.
     */
    private var screen: Activity? = null

    private fun openStartedAdScreen(example: Activity) {
        // nextStartedActivity consumes the recorded intent, so each started screen is built once.
        // Any component other than AdfurikunRewardAd is built as AdfurikunAppOpenAdActivity.
        shadowOf(example).nextStartedActivity?.let { started ->
            val type = if (started.component?.className == AdfurikunRewardAd::class.java.name) AdfurikunRewardAd::class.java else AdfurikunAppOpenAdActivity::class.java
            println("   (the ad opens ${type.simpleName})")
            screen = Robolectric.buildActivity(type, started).setup().get()
        }
        val closeButton = (screen as? AdfurikunRewardAd)?.findViewById<View>(R.id.fl_close_button)
        if (closeButton?.visibility == View.VISIBLE) {
            println("   (the viewer clicks the close button)")
            closeButton.performClick()
            screen = null
        }
    }
}
