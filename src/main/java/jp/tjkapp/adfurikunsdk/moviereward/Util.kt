package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import java.util.Locale
import kotlin.math.roundToInt

object Util {

    /** The country code of the default locale: the region that the weights are read for. */
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country

    /**
     * The entries with a positive weight for the region, highest weight first, entries of equal
     * weight in random order. Empty when no entry has a positive weight.
     */
    fun convertSameAdNetworkWeight(details: ArrayList<AdInfoDetail>): ArrayList<AdInfoDetail> {
        val region = getCountryCodeFromRegion()
        val weightOf = { detail: AdInfoDetail -> detail.weight?.get(region) ?: 0 }
        return ArrayList(details.filter { weightOf(it) > 0 }.shuffled().sortedByDescending(weightOf))
    }

    /** Opens the URL in the browser, in a new task; false for an empty URL or when nothing opens it. */
    fun openExternalBrowser(url: String): Boolean {
        if (url.isEmpty()) {
            return false
        }
        val context = AdfurikunSdk.getAppContext() ?: return false
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    fun getDisplaySize(activity: Activity): Point {
        val metrics = activity.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /** The largest size of the video's aspect ratio that fits the screen. */
    fun convertMoviePlayerSizeByScreen(screenWidth: Int, screenHeight: Int, videoWidth: Int, videoHeight: Int): Point {
        return if (screenWidth.toLong() * videoHeight <= screenHeight.toLong() * videoWidth) {
            Point(screenWidth, (screenWidth.toLong() * videoHeight / videoWidth).toInt())
        } else {
            Point((screenHeight.toLong() * videoWidth / videoHeight).toInt(), screenHeight)
        }
    }

    fun convertDpToPx(context: Context, dp: Int): Int = GlossomAdsUtils.convertDpToPixel(context, dp).roundToInt()
}
