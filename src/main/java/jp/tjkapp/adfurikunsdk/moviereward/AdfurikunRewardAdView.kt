/*
 * Draws the house ad's image, or a GIF decoded with the deprecated Movie class (hence the
 * file-wide suppression), scaled to fit and centred.
 */
@file:Suppress("DEPRECATION")

package jp.tjkapp.adfurikunsdk.moviereward

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.widget.ImageView
import java.io.InputStream

/** The image of the house ad; below API 28 it also plays animated GIFs with android.graphics.Movie. */
class AdfurikunRewardAdView(context: Context) : ImageView(context) {

    private var movie: Movie? = null
    private var movieStart = 0L

    fun playGifImage(stream: InputStream) {
        movie = stream.use { Movie.decodeStream(it) }
        movieStart = 0L
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        invalidate()
    }

    fun destroy() {
        movie = null
        setImageDrawable(null)
    }

    override fun onDraw(canvas: Canvas) {
        val gif = movie
        if (gif == null || gif.width() <= 0 || gif.height() <= 0) {
            super.onDraw(canvas)
            return
        }
        val now = SystemClock.uptimeMillis()
        if (movieStart == 0L) {
            movieStart = now
        }
        // The frame time wraps at the GIF's duration, or at 1000 ms when it reports none; for
        // example, 2500 ms into a 1000 ms GIF shows the frame at 500.
        val duration = gif.duration().takeIf { it > 0 } ?: 1000
        gif.setTime(((now - movieStart) % duration).toInt())
        // The smaller ratio fits the whole GIF inside the view. For example, a 100x50 GIF in a
        // 300x300 view scales by 3 and is moved down 75 px.
        val scale = minOf(width.toFloat() / gif.width(), height.toFloat() / gif.height())
        canvas.save()
        canvas.translate((width - gif.width() * scale) / 2, (height - gif.height() * scale) / 2)
        canvas.scale(scale, scale)
        gif.draw(canvas, 0f, 0f)
        canvas.restore()
        // Invalidating from onDraw makes the view redraw again, which keeps the GIF moving.
        invalidate()
    }
}
