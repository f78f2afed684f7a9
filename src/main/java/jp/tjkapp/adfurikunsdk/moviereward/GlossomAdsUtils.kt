/*
 * Decodes Base64 image text into a Bitmap, giving null when the Base64 is malformed, and converts
 * dp to pixels by the display density: for example, 10 dp at density 2.0 gives 20.0.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

object GlossomAdsUtils {
    /** The Bitmap of a Base64-encoded image, null for bad input. */
    fun decodeBase64(base64: String): Bitmap? {
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun convertDpToPixel(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density
}
