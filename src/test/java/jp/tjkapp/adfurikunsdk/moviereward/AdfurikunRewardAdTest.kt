/*
 * Tests the house ad screen AdfurikunRewardAd that playing a 9998 entry opens, in image and video
 * modes, along with the sizing and file-suffix helpers. houseEntry builds the entry, openScreen
 * loads and plays it and opens the started activity, and shownColor reads the image shown. The
 * tests then advance the main looper with runUntil or runFor, check view visibility and listener
 * lines, and wait for the events the screen sends. In the video tests Robolectric's
 * ShadowMediaPlayer supplies playback, so no real file is decoded.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Intent
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AdfurikunRewardAdTest : ServerTest() {
    private fun houseEntry(vararg params: Pair<String, String>): String {
        // JSONObject of a String-to-String map stores each value as a string, so "files" holds the
        // array as text rather than as a JSON array. Pairs in params replace defaults of the same
        // key because the right-hand map wins in +.
        val param = JSONObject(mapOf("files" to """["/files/house_1.png", "/files/house_2.png"]""", "is_image_contents" to "1") + params)
        return """{"adnetwork_key": "9998", "param": $param}"""
    }

    /** Loads [appId], plays it and returns the house ad screen that opens. */
    private fun openScreen(appId: String): AdfurikunRewardAd {
        val ad = appOpenAd(appId, listener)
        loadAndWait(ad)
        // Expects the listener to have heard nothing but this load, so callers clear it first when
        // it already holds lines.
        assertEquals(listOf("prepareSuccess"), listener.calls)
        val activity = newActivity()
        ad.play(activity)
        // play only asks the system to start the screen; openStarted builds and resumes it from
        // that intent.
        return openStarted(activity, AdfurikunRewardAd::class.java)
    }

    private fun shownColor(screen: AdfurikunRewardAd): Int {
        // The cast holds only when the image view is the first child of fl_main_content; in video
        // mode that child is a TextureView.
        val view = screen.requireViewById<ViewGroup>(R.id.fl_main_content).getChildAt(0) as AdfurikunRewardAdView
        return (view.drawable as BitmapDrawable).bitmap.getPixel(0, 0)
    }

    private fun eventNames() = server.server.events().map { JSONObject(it).getString("event") }

    /**
     * NATIVE graphics mode gives decoded bitmaps real pixels, which shownColor reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageModeShowsTheImagesInTurnCountsDownAndClosesOnTheCloseButton() {
        val screen = openScreen("example_house_image")
        assertEquals(0xffe07a1f.toInt(), shownColor(screen))
        assertEquals(listOf("prepareSuccess", "start 9998"), listener.calls)

        // Waiting for a second pixel value without any tap shows that the screen moves on to the
        // next image by itself.
        runUntil { shownColor(screen) == 0xff1f8a7a.toInt() }
        val closeButton = screen.requireViewById<View>(R.id.fl_close_button)
        assertEquals(View.GONE, closeButton.visibility)
        // The close button is hidden at open and appears later, at which point the countdown is
        // hidden.
        runUntil { closeButton.visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.requireViewById<View>(R.id.fl_countdown).visibility)

        closeButton.performClick()
        // The close line is recorded during the click itself, and the screen is finishing at once;
        // the displayed_close_button and finish events reach the server later.
        assertEquals(listOf("prepareSuccess", "start 9998", "close 9998"), listener.calls)
        assertTrue(screen.isFinishing)
        runUntil { eventNames().containsAll(listOf("displayed_close_button", "finish")) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSingleFrameGifIsShownAsAStillImage() {
        // A 4x4 image filled with 0x1f8a7a is written as a one-frame GIF; getPixel returns that
        // color with full alpha, 0xff1f8a7a.
        val gif = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 4, 4, IntArray(16) { 0x1f8a7a }, 0, 4) }
        ImageIO.write(gif, "gif", server.data.resolve("files/still.gif").toFile())
        server.adInfo("gif", adInfoJson(houseEntry("files" to """["/files/still.gif"]""")))
        val screen = openScreen("gif")
        assertEquals(listOf("prepareSuccess", "start 9998"), listener.calls)
        assertEquals(0xff1f8a7a.toInt(), shownColor(screen))
    }

    @Test
    fun underFinishAClickOpensTheLandingPageOnlyAfterTheEnd() {
        // With close_sec 2 the close button appears after about two seconds, and under FINISH a
        // click before then starts nothing.
        server.adInfo("finish", adInfoJson(houseEntry("close_sec" to "2", "click_valid_timing" to "FINISH", "lp_url" to "https://example.com/lp")))
        val screen = openScreen("finish")
        val image = screen.requireViewById<ViewGroup>(R.id.fl_main_content).getChildAt(0)
        val app = shadowOf(RuntimeEnvironment.getApplication())

        image.performClick()
        assertNull(app.nextStartedActivity)

        runUntil { screen.requireViewById<View>(R.id.fl_close_button).visibility == View.VISIBLE }
        // Once the close button shows, a click starts ACTION_VIEW on lp_url and a click event is
        // sent.
        screen.requireViewById<ViewGroup>(R.id.fl_main_content).getChildAt(0).performClick()
        val browser = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/lp", browser.dataString)
        runUntil { "click" in eventNames() }
    }

    private fun openVideoScreen(mediaInfo: ShadowMediaPlayer.MediaInfo): AdfurikunRewardAd {
        // The 64 zero bytes are never decoded, because the media info provider returns the given
        // media info for every data source.
        Files.write(server.data.resolve("files/ad.mp4"), ByteArray(64))
        server.adInfo("video", adInfoJson(houseEntry(
            "files" to """["/files/ad.mp4", "/files/house_2.png"]""", "is_image_contents" to "0",
            "close_sec" to "5", "skip_sec" to "2", "is_skip_enable" to "true"
        )))
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> mediaInfo }
        val screen = openScreen("video")
        val textureView = screen.requireViewById<ViewGroup>(R.id.fl_main_content).getChildAt(0) as TextureView
        val surface = SurfaceTexture(0)
        // Robolectric gives the TextureView no surface, so the test sets one and calls the view's
        // listener itself to let the screen start playback.
        textureView.setSurfaceTexture(surface)
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1920)
        return screen
    }

    @Test
    fun videoModeShowsTheSkipIconThenTheCloseButtonAndEndCard() {
        // MediaInfo(3500, 0) is a 3.5-second video that prepares with no delay.
        val screen = openVideoScreen(ShadowMediaPlayer.MediaInfo(3500, 0))
        val skip = screen.requireViewById<View>(R.id.iv_skip_icon)
        runUntil { listener.calls.size == 2 }
        assertEquals("start 9998", listener.calls.last())
        runFor(1000)
        // With skip_sec 2 the skip icon is still hidden one second in.
        assertEquals(View.GONE, skip.visibility)
        runUntil { skip.visibility == View.VISIBLE }

        runUntil { screen.requireViewById<View>(R.id.fl_close_button).visibility == View.VISIBLE }
        // After the close button shows, the end card is visible and the skip icon is hidden again.
        assertEquals(View.VISIBLE, screen.requireViewById<View>(R.id.iv_end_card).visibility)
        assertEquals(View.GONE, skip.visibility)
        runUntil { "finish" in eventNames() }
    }

    @Test
    fun aPlayerErrorOrNoFilesReportFailedPlayingAndClose() {
        // Playback fails 500 ms in, and the screen reports failedPlaying, then close, and
        // finishes.
        val error = ShadowMediaPlayer.MediaInfo(3500, 0).apply { scheduleErrorAtOffset(500, 1, -1004) }
        val video = openVideoScreen(error)
        runUntil { listener.calls.size == 4 }
        assertEquals(listOf("prepareSuccess", "start 9998", "failedPlaying 9998", "close 9998"), listener.calls)
        assertTrue(video.isFinishing)

        listener.calls.clear()
        server.adInfo("empty", adInfoJson(houseEntry("files" to "[]")))
        val empty = openScreen("empty")
        // With an empty file list there is no start line: failedPlaying and close follow
        // prepareSuccess directly.
        assertEquals(listOf("prepareSuccess", "failedPlaying 9998", "close 9998"), listener.calls)
        assertTrue(empty.isFinishing)
    }

    @Test
    fun sizesAndSuffixesOnTheirEdges() {
        // 1080*720 = 777600 <= 1920*1280, so the width fits: the height is 1080*720/1280 = 607.5,
        // truncated to 607. With 540x960 both products are 1036800, so the width branch gives
        // 1920. With 800x900, 1920*900 > 1080*800, so the height fits and the width is
        // 1080*800/900 = 960.
        assertEquals(Point(1080, 607), Util.convertMoviePlayerSizeByScreen(1080, 1920, 1280, 720))
        assertEquals(Point(1080, 1920), Util.convertMoviePlayerSizeByScreen(1080, 1920, 540, 960))
        assertEquals(Point(960, 1080), Util.convertMoviePlayerSizeByScreen(1920, 1080, 800, 900))

        // Expected suffixes are lowercased, taken after the last dot only, and empty when there is
        // no dot or nothing follows it.
        assertEquals("gif", AdfurikunAdDownloadManager.getFileExtensionSuffix("banner.GIF"))
        assertEquals("gz", AdfurikunAdDownloadManager.getFileExtensionSuffix("ad.tar.gz"))
        assertEquals("", AdfurikunAdDownloadManager.getFileExtensionSuffix("video"))
        assertEquals("", AdfurikunAdDownloadManager.getFileExtensionSuffix("trailing."))
    }
}
