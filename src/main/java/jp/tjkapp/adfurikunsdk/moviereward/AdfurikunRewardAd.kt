/*
 * Runs a full-screen reward ad that plays either a video through MediaPlayer onto a TextureView or
 * a timed sequence of still or animated images, all driven by the worker held in the companion
 * object. onCreate reads the worker's prepared files and picks a mode. If there is no content it
 * reports failure and finishes; otherwise it sets up the close button, privacy icon, countdown and
 * interval event, then either starts image rotation or adds the video-only sound icon, end card
 * and skip icon. Three timers share one main-looper Handler: a one-second countdown, a periodic
 * played-interval event and the image change. pausePlayback cancels all three, and onResume posts
 * them again, with the image change keeping its remaining time. In video mode a surface becomes
 * available, the player is prepared, seeks to 0 and reports the start, and on completion the close
 * button and end card appear.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.SurfaceTexture
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/**
 * Implements the four MediaPlayer callbacks itself, so prepareMediaPlayer can register this
 * activity as every listener of the player it builds.
 */
class AdfurikunRewardAd : Activity(), MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {


    companion object {
        /**
         * Must be set before the activity is started. Every use goes through a safe call, so with
         * no worker onCreate finds no content, and the activity closes straight away.
         */
        internal var sAdNetworkWorker: AdNetworkWorker_9998? = null
    }


    private var textureView: TextureView? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Filled only by setupSoundIcon, which runs in video mode. They stay null in image mode, and
     * setSoundEnabled then sets a null bitmap on the icon.
     */
    private var soundOnBitmap: Bitmap? = null
    private var soundOffBitmap: Bitmap? = null
    /**
     * Zero means the size is not known yet, and updateVideoLayout skips resizing until both values
     * of a pair are positive.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0
    private var endCardWidth: Int = 0
    private var endCardHeight: Int = 0

    private var contentLayout: RelativeLayout? = null
    private var endCardView: ImageView? = null
    private var soundIconView: ImageView? = null
    private var countdownLayout: RelativeLayout? = null
    private var countdownText: TextView? = null
    private var closeButtonLayout: RelativeLayout? = null
    private var closeButtonView: ImageView? = null
    private var privacyPolicyView: ImageView? = null
    private var skipView: ImageView? = null

    private var handler: Handler? = null
    private var countdownRunnable: Runnable? = null
    private var intervalRunnable: Runnable? = null
    private var adChangeRunnable: Runnable? = null
    private var adView: AdfurikunRewardAdView? = null

    /**
     * Seeded from closeSec in setupCountdown and decremented once per countdown tick.
     */
    private var countdownSec: Int = 0
    /**
     * Both set to the same moment in setupIntervalEvent. intervalLastTime moves forward on each
     * interval tick and is read by scheduleIntervalEvent when resuming.
     */
    private var intervalStartTime: Long = 0
    private var intervalLastTime: Long = 0
    private var playedEventInterval: Int = 0
    /**
     * Image-rotation timing: adChangeCount is the index of the image now shown, adChangeTargetTime
     * is when the next change is due, and adChangeRemainMs is what is left of that wait after a
     * pause.
     */
    private var adChangeIntervalMs: Long = 0
    private var adChangeCount: Int = 0
    private var adChangeTargetTime: Long = 0
    private var adChangeRemainMs: Long = 0

    /**
     * Set when the video completes, or in image mode when the countdown reaches zero. Once set,
     * onPause and onResume do nothing and the countdown is no longer posted again.
     */
    private var finished: Boolean = false
    private var imageDrawable: Drawable? = null
    private var animatedDrawable: AnimatedImageDrawable? = null
    private var gifStream: InputStream? = null
    /**
     * Used in image mode only. Index 0 is shown first, and advanceAdChange walks through the rest.
     */
    private var preparedAdFiles: ArrayList<File> = ArrayList<File>()
    private var soundOn: Boolean = true
    /**
     * onCreate overwrites this from the worker (isImageContents == 1) before anything reads it.
     */
    private var imageContents: Boolean = true
    /**
     * In video mode this holds the first prepared file, which prepareMediaPlayer opens each time
     * it builds the player.
     */
    private var adFilePath: String = ""


    /**
     * Ties the player's lifetime to the TextureView's surface: the player is built when the
     * surface appears and released when it goes away.
     */
    private val surfaceListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // Stored so prepareMediaPlayer can wrap it in a Surface for the player's output.
            surfaceTexture = surface
            prepareMediaPlayer()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        }

        // releaseMediaPlayer also removes every view from contentLayout, including this
        // TextureView.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            releaseMediaPlayer()
            return false
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }
    }


    /**
     * Replaces the shown image with the given file. It stops and drops the previous animated
     * drawable and view first. From API 28, GIFs are decoded with ImageDecoder as an
     * AnimatedImageDrawable, or a still drawable for a single frame; below that, the raw stream is
     * handed to the view. Any exception is
     * swallowed, and the result stays false unless a drawable was already attached.
     */
    private fun loadAd(file: File): Boolean {
        var imageLoaded = false
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The old animation is stopped before its reference is dropped, so a replaced GIF
                // does not keep running.
                animatedDrawable?.stop()
                animatedDrawable = null
            }
            adView?.destroy()
            gifStream = null
            imageDrawable = null

            // Only the "gif" suffix takes the decoder or stream path; every other file is loaded
            // as a plain drawable from its path.
            if (AdfurikunAdDownloadManager.getFileExtensionSuffix(file.name) == "gif") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(file)
                    val decodedDrawable = ImageDecoder.decodeDrawable(source)
                    animatedDrawable = decodedDrawable as? AnimatedImageDrawable
                    if (animatedDrawable == null) imageDrawable = decodedDrawable
                } else {
                    gifStream = FileInputStream(file)
                }
            } else {
                imageDrawable = Drawable.createFromPath(file.absolutePath)
            }

            // Without the content container the new view cannot be attached, so false is returned
            // even though a drawable may have been decoded.
            val layout = contentLayout ?: return false
            layout.removeAllViews()
            val imageView = AdfurikunRewardAdView(this)

            // A still drawable is checked first; on API 28+ a GIF with one frame lands here,
            // because the decoder does not return an AnimatedImageDrawable for it.
            if (imageDrawable != null) {
                imageView.setImageDrawable(imageDrawable)
                imageLoaded = true
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && animatedDrawable != null) {
                imageView.setImageDrawable(animatedDrawable)
                animatedDrawable?.start()
                imageLoaded = true
            } else if (gifStream != null) {
                gifStream?.let { stream -> imageView.playGifImage(stream) }
                imageLoaded = true
            }
            // Every image, including each one swapped in by rotation, gets the same click-through
            // handler.
            imageView.setOnClickListener { clickedView -> handleClickThrough(this, clickedView) }

            layout.addView(imageView)
            // Stored before the layout update below, because updateLayoutForOrientation applies
            // its margins to adView.
            adView = imageView

            val configuration = resources.configuration
            updateLayoutForOrientation(configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT)
        } catch (e: Exception) {
        }
        return imageLoaded
    }

    /**
     * The icon is decoded from the embedded string and scaled to 24 dp square. If decoding fails,
     * the view keeps whatever image the layout gave it, but the click handler is still attached.
     */
    private fun setupCloseButton() {
        setRoundBackground(closeButtonLayout)
        val closeButtonIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAYAAACqaXHeAAAE6UlEQVR4Xu2aV88dNRBAT+hNPPB/QhUgRA0CQu+htwgEAhIQoSMQvfeS0JtAIET9R4gHegk6sEaXq7u7Htv7RZ++69e1xzPH41l7POtY423dGrefJYClB6xxAsstsMYdYBkES7bAAcB24FDgKeDmXehFuwGPABcDXwJnAj9G9IkC2B/4HFg/M4kQrgJ2RiZu0FfjXwLOm5H1HXAs8FOu/AiA/YDPgEMWCH8WuHwFIWj8K8A5C3T5toPwcw6EXAAa/ylw2IDQF4BLVgDC7sCrwFkDunwDHAeMQsgBsG9n/OEZRF/u9uNfGX1Lumj868AZGYO/Bo4fg5AD4H3g5IwJU5fXgAuA1hD26ILvaQFd3gNOHeqfA+B3wMkj7Q3gfODPyKCBvs7/JnBKUJ7B0MDd23IAGGld0WhTYYNULYQ9gbeCXph0fRq4ohZAieulOd/pgtUfUXpdf41/G9hQMN5YoRcObsUcD3Bug49ufXqBIu5Dg1YUwl6AAE8smNNf5EVjxis3F0CCMPb76dP1Q2AjYDzJaRovOKN4tLllN+UYHwVg/6EDyJiiHwNG8N9GOu4N+OfxRBdtzwOXRs4iEQ9IygjhxW5/RRX0MGUk/7VnoMbrLcdEBQPPdAEvdCQvAZA8QdoXFijqXcKgNg9hH+Aj4OgCmcX3kVIAaft4B3C/RdsXwEnAL91AT5tukSOjgoDHgWsKxv0zpAZAGi/9ywoU8PqaIvwnwBEFMrwKby4Y99+QWgAJwhNjB44eJT2vq0POPWNexEPADTXGt/CA2fkfA66uVShz/APATZl9B7u18IDZCR4Grmuh2ICMe4FbWs3RGoB6PQhc30rBOTl3AVtbyp4CgPrdD9zYUlFgG3B7Y5nVf4Ehfe5pmDDVcAE0b1N5QFL0TmBLpdaOv7tSRu/wqQE48R3AbYUG3AroSZO1qQF4bzBZWpJQ0Whvdub8Q+f7CK0pASjbS1Op8ckOZXjcngTCVACU68qXXJYWLeBkKfcpACjTm6IZmZZtEgitAUxlfAIZTniMrUBLAMp6rgtaY/PWfHcOb59NYkIrAMopzQ2UwGj2FtkCgDJMR/kuGG0+pdlK/hRFKbB5BWsB1BifUtfqVJpj9OHjyprtUAPAsSpgFjbaTK/7i0yPFove+nNlmpESQlErBeC40lRY3+OpENwS5xZYUgyhBIBjnuwKIqK6jr0c10BQJytVQi0KoMZ4n9YsZxl7Nq95fDE3GUrLRQFIefC1tQe/RVW69pjxabgQjBNnh5bz386hNHkEQKnxOzrjo8/kQnDLDJXC9PExQXttDrxcAKXG19YI+CotBMvfou3RnARtDoD7ClPQFjXowtGVnzc0Uhc0P3Y0iZoD4AfgwCB+ixp03Vrj07SlEL4HDhrSPQfAB8EKDYsadNlWxs9CiBZpqIt1Cb0tB0BOjWCa4N3O+Gg1SK6D6Qn+UQaN6oR9BZzQokxOeUNVokn50lKYXONnPcE/y1C5XFaNoAJzPCBNbLmZpbIHL9DYig7rh6Za+fkpLdwSwqIawOwq0SgA+y8qljZG6JIrZXyCsah2cNJi6TSx5fK6+1HdfvRWl1v8FHX3sf5CMFdoPaKVJ26L7ErxEg+YVcgavl1l+DwYT425x+z/jY3EgLHVWJXflwBW5bI1VHrpAQ1hrkpRSw9YlcvWUOm/Aa812kErBGjPAAAAAElFTkSuQmCC"
        val closeIcon = GlossomAdsUtils.decodeBase64(closeButtonIconBase64)
        if (closeIcon != null) {
            val closeIconScaleSize = GlossomAdsUtils.convertDpToPixel(this, 24).toInt()
            val scaledIcon = Bitmap.createScaledBitmap(closeIcon, closeIconScaleSize, closeIconScaleSize, true)
            closeButtonView?.setImageBitmap(scaledIcon)
        }
        closeButtonLayout?.setOnClickListener { layoutView -> onCloseClick(this, layoutView) }
    }

    /**
     * Only shows the starting value and builds the runnable; the first tick is posted by onResume
     * through scheduleCountdownTick. Example: closeSec 5 shows "5", then 4, 3, 2, 1 one second
     * apart.
     */
    private fun setupCountdown() {
        setRoundBackground(countdownLayout)
        countdownSec = sAdNetworkWorker?.closeSec ?: 5
        countdownText?.text = countdownSec.toString()
        countdownLayout?.visibility = View.VISIBLE
        countdownRunnable = Runnable { onCountdownTick(this) }
    }

    /**
     * Video mode only. The second prepared file (index 1) becomes the end card, and its intrinsic
     * size is kept for updateVideoLayout. With fewer than two files the view gets no image but
     * still receives the click handler. The view is only made visible in onCompletion.
     */
    private fun setupEndCard() {
        val endCard = endCardView ?: return

        try {
            val adList = sAdNetworkWorker?.preparedAdList()
            if (adList != null && adList.size > 1) {
                val endCardFilePath = adList[1].toString()
                val drawable = Drawable.createFromPath(endCardFilePath)
                endCardWidth = drawable?.intrinsicWidth ?: 0
                endCardHeight = drawable?.intrinsicHeight ?: 0
                endCard.setImageDrawable(drawable)
            }
        } catch (e: Exception) {
        }
        endCard.setOnClickListener { clickedView -> onEndCardClick(this, clickedView) }
    }

    /**
     * The worker's list is copied, then clear() is called on the list the worker returns, so the
     * activity owns its own copy for rotation. An empty list, or no worker, gives false, and
     * onCreate then reports failure.
     */
    private fun prepareAdList(): Boolean {
        preparedAdFiles.addAll(sAdNetworkWorker?.preparedAdList() ?: ArrayList<File>())
        sAdNetworkWorker?.preparedAdList()?.clear()

        if (!preparedAdFiles.isEmpty()) {
            return loadAd(preparedAdFiles[0])
        }
        return false
    }

    /**
     * No player is created here; the surface listener builds it once the TextureView has a
     * surface.
     */
    private fun createTextureView() {
        val view = TextureView(this)
        textureView = view
        view.surfaceTextureListener = surfaceListener
        contentLayout?.addView(view)
    }

    /**
     * The interval is in seconds. An event for second 0 is sent straight away, and both timestamps
     * start equal, so the first post from scheduleIntervalEvent waits one full interval. Zero or
     * below turns the event off and leaves the runnable null.
     */
    private fun setupIntervalEvent() {
        val interval = sAdNetworkWorker?.playedEventInterval ?: 0
        playedEventInterval = interval
        if (interval > 0) {
            intervalStartTime = System.currentTimeMillis()
            intervalLastTime = System.currentTimeMillis()
            intervalRunnable = Runnable { onIntervalTick(this) }
            sAdNetworkWorker?.sendPlayedIntervalEvent(0)
        }
    }

    /**
     * Scaled to 20 dp square. A failed decode leaves the layout's image in place, but the click
     * handler is still attached.
     */
    private fun setupPrivacyIcon() {
        val icon = privacyPolicyView ?: return
        val iconBase64 = "iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAYAAACM/rhtAAAL90lEQVR4AbVZBVRcSdPtz2Xdd+PuLkRxIkjcBYisu7tr3D24hfBj6x53wbLEE2zCMMjgMsLcv+4H6cNGyGqfcx8v3dW37uuuapmoX1IA/FXwN4EiQkN3/ttoLHIrLja/UVJamlBaWppqNpeWlJSY6wm+s45ttKFt6M6d/xYoglyNnOpGuKHBsWPH/iFQxLlzOT2KikqWlZjNF0rLKlBsrsaZC4XYe/gCEr9KQ0T8YRB8Zx3baENb9jFJX3IIFKG5m8F1G/iFjVCnT+e2MJmKNsnIWMsq6rDn0HksWr/DMfHJeNs/xkdalXuYXeBQnmEg+M66v0sbbWjLPuxLDnKRU6D9/NoR1NOZYzAGlJSUmkke/0UKpj2dYFWjw+1qbISjx/RojAjYBrd5sXCbfwWkjm20oS37sC85yEXOHIMpQKAI7fMKNCvuUn5RkMVaj4PHL2LOC0lW5RLm6Dw1Gs6BsXBtFDBk7jY4XQdsow1t2Yd9yUEucpKbPgSKoO9mBcaJgUBJ+YvRVPKVxQZExh+xqTER9naTo+AuIzMyIJaOfxPYlxzkIie56YO+6FOgNVyGfmkaB/nSoaq2Hos27rAo1zAHiV1kFJzmaGe/GeQgFznJvVh80Bd9ChRBLVeOoK7MkyGvs6FB3Mgwh8eC7Rjmr6fsDwG5yEluNTIU9EWf9C24SqBO9xxDsX+NxYEITqtbgzgS/pmgD/qiT/q+mGMKEGhNWm2KpL2xuMy871iWxEe4ncEtX9mFELIZDBcP8G8B/E1c5ZZ22E8zVYH+2yTQTl+0aEkmNDbfTt0k0UItAUZvOHEOBeVNRuRWzn0+ytpcgdg7UMddANicaTrMi0GdqGPpPD8eQ2ZFSH32FSNrFYPDsKPSbHi62oegzJUQQzL8YMD0Uw2dHwDUgCi4B0eyPwWLPmOwgPumbGqhFoKiND5V5ztjDWFRui/08Dco1tN59/nYtjk6dxOGgGWHoNG4j+k9aj57j16P7hC0UfIXIBnEDRUj/yZvQZ/xa9PZbRaCX4AGvFVD9l0J1FDivxYjZ4RjpL9yzo5nd9O2ghoLiCis1CZTiw2AqW2Yqs2Pq04nWrlOjMKLJUkIBznMjofqtwLc/psi2VYkCkxlvL0oQJ+vgHBCtp2u4TGn3KWEYHRiMs+cNKCouQ75xWCM7x4j0E+fx5bdH8PpHEnu9FuNfozYIf4SEQDToe6os5tRCTQKluPHnF1Vc+OFAFrjac2qbTtkI/2i089sC38CNqK6uxeVy+NgpqA6L4CLk/AjaU2CnCcHwCdyMqqoaNFfq6+txIvMiZj++VTJ5NUWKrxjREGanFmriAUNlGUvdjOY6fLBup0MC1cF4EGc69twkXlTnpYiO2wkWu90OFgqY9ehmPOC9CcPl653kYxoEBmGs/wbZysrAUlxciu0JO5D42V589+MxikJtbZ0WWlFRhSdfjYByXQvP+dGSoGEOaqEmalOGwuo38opsGP9Egq1n496qA54jMzMUasRSXMy6BBabzQa7fD1LXOIeqDaL4RYYJbEXrQV6U6C5HCxZ2Zeg1PNQ934A1f4TmdaP8eCzQTh5OluLzDOYcJfHcgyeHoLe0yNBLXnFNlCbMhRXJ6SdLcOtcvIYTnFNRo+ZpoavwTuL4sApYdl3IBU5uUaw5OQV4Fa3ZRgwLRhD51BgtBZobhRI294+y+A8Kxiu/uFwnhMmnKugur8v4vO1yKCI70T8CnjMi8Et4yOsaWdLKTBBGYpqUr87kAvlEWp3bbKdMa5c/COhWnyC/Yd+0kSPP78OX393ECwOhwPvLfk/qMGr5GOiwEDvNP5qgS09l2HgtBAM4WowKwqjF0RJ/C7G8nVJmjct4zxUjyXwnCdt7iF2aqI2lWuqLon5/CcKdLjq5YXxFI22vpvhG7ABZeWVYCkwFUPd+RI+WBKjiQ8clr73fyyjEyGjGCUCt14lsJXXci49HOWGxVnsWnpvBGO4sqoaLIZLhejsvQoj5oSLlhAHNVGbyjHV1G/dfhzKKxSu82MZ7A3JEcivXIqI2B1aTNJnEnPqMahur+tpLpcgn7xwI9r4boKzrGkdmxM4tzHb5W/HcVvgPXedtjMVmjF08tqGmB8VAmqiNpVdUFu/5X8CwxyXBTI5hs0Kgxq0GOcuGMBisVrx4ZJITF+wAl5TP8YPOw5r4cxw1XEJPAIj0YGOmx9BERiFVj6bMPWhjcximvFciB6+q2SnCedgOagpu0AEyqMk6vNMKM/QegrUySEr/esfxurk4PLC5aGuzoJagfyVuoa2bBFxs+tSDJkRjM7jKXD9zwS28GQihcCpMQY9GGdOK/Du4u1gHLP8dPIiVN/GGPQMqY+WKaY2lV1oSf16fx4FMkmgk6PdIuzZn6GTofniADNdDV2FPpO2YOzcnwvs5bMczrND4C4j7BYQgd4TN0Op15GSdlYzxCZI+HRaitELYxiDdmqiNpVlqks4eroCd0lqc5lhcnCafCQ5eBtjKS2twKoNiVi6JlEyLxkrN3wqiRKLz77cpx0w09UDH6HfpI0icN0V6+ArUF0WQXVdCtXyE9zmsghff3+EH675PWauQxfZ350DYnDXhAgrNVGbOptf++Z5E+Ani2OPaVHwmh8jybEMYTE/auc796Q2LLaDl8s0rIAauBLqro/l3x+gSHYKFma6X+B6qBEr4BewXgSW6cxfujoOqzd9itDo7/HdjmPcl9mkQ+eTlYlQ/VfICEehx7RIjBMt1HS+wPKGOpVX6XaxsB5vr9nt+IePJAq3tqErZefI19P7hsSicluD0fOjwHYXydaxCyKh2izCjt2p2llM/G4o9QEmLtgIZveNirGgRNbReKgByzFSlpeRMnp/9Q5zUAs1ncqqdFM8LJwzWi58sTcPt/uF2+/0DcaL7yXozf7MuTwo15UYJFnIIGcSDZY45TFJuW7AS+9tB235IafO5MoIroR34BZw2bDZ7KipqQOTqrqmFgyZPFnvjhw/jS1h36K7zyqoIavkoBCOwZI8IwO3cS+2f7HXAGoKDc36t5KHOmWoW3ahGJj0VKK19fhQTHgkCg+/vA0PvRgFvwUh6D4xqPGAqs99DYfNmRLwkhRzngoHbRe+KKdmyeSBU7ci4JlILHw+HPOfCQHh/0QQGNftRkt4tJd47L4cvScHgQnJMyTPAN0lxKiBWs7k1y0TKMXHocySHqeNVltIMneU4HonEfOfsVtxm/cWdJscwh3imqdn1jnNikSrcUG4VWzv9g3CQBE9SNDCT+rGbMZtYzbi1tEbcffYTdxluNxQlGwE0eDWSA5+uOxi3OIcocmZOFNgs1KTQOl7aGZu3abzRcD055Kt3aZEymWGV0NueRTS/P2Dds4C/uWRn+C7hnAQ5OJu0vRO4sT+vNSLT/qmBmoRKGrTl6Z9p4tanLpkN3910AjlHWbnkjOU100trBnQEe2ugNMVuNZFiz54gqfPrw8WgBr2pRS1EChqa7x24h8ClXKx1j+3ElgXm2bjhu02/8+/dtIHfdEnfVODQGviC6FHMi27LiivGnh77X6Lcg0CCYb+CRd3cpKbPuiLPulbcO1fFt6VSoEiMnJtX10saxDJr+MUME7+qJ8+yDVcOMlNH/RFnwJFNNXCh0ZcHP4mUFL+ki4dcqqAtbEZtr9JfHSRIGamkfi3imNfcpCLnOTOqQToiz4FWsNl8NEU+iJPpGRbg7IqgM8OFGLac59aZQlycDvkCDjPi9Vina4FLYq228E+7Kvcgx3k+lw4s8oZc9YggSJu9PObRtOvOHrR6n/C4DCfLAS2JJ3GxKeSrGpsqP1W2RZ7T5djvn+DAJcrwLrh0kYb2rIP+5KDXOQ8fL42QKCIpj6bG0ENxoFeglKqW6Tk2jelX4ItU8jjdxfgtdX7HL6PJ9payclDeYXYBQ41OgQE31nHNtrQln0yTQA5yPWdLCUCRR865q4BPpqDTndiT2Zlj5Tc+mXpBlw4YQTSLgE7My2I32PCluSzWBWTAYLvrGMbbWjLPuxLDoEiNHcz4OOG4Fc2/eWTm/jRLJtbSi7eFMcJ6flIlZEpSTOgnuA769hGG9qyj0ARcb/ivyH+H6dai8N+kbnMAAAAAElFTkSuQmCC"
        val iconBitmap = GlossomAdsUtils.decodeBase64(iconBase64)

        if (iconBitmap != null) {
            val imageSize = GlossomAdsUtils.convertDpToPixel(this, 20).toInt()
            val scaledIcon = Bitmap.createScaledBitmap(iconBitmap, imageSize, imageSize, true)
            icon.setImageBitmap(scaledIcon)
        }
        icon.setOnClickListener { clickedView -> openPrivacyPolicy(clickedView) }
    }

    /**
     * Scaled to 48 by 20 dp. The view stays hidden here; onCountdownTick makes it visible once
     * skipping is allowed.
     */
    private fun setupSkipIcon() {
        val icon = skipView ?: return
        val iconBase64 = "iVBORw0KGgoAAAANSUhEUgAAAGQAAAAhCAMAAAAYqf65AAACmlBMVEX///8AAAD9/f3+/v78/Pz7+/vn5+fy8vLm5ub39/f19fX09PTo6Ojl5eX29vbz8/P4+PjT09NjY2PW1tZkZGTV1dU4ODjp6elxcXHR0dHx8fHu7u7Q0NDFxcXv7+9ycnLU1NTk5OS/v79zc3Pc3Nzw8PDf39/6+vrX19ekpKSurq7s7Oze3t6fn5/j4+NnZ2czMzPHx8fi4uLr6+uTk5O9vb3S0tLq6urh4eG4uLjGxsZDQ0NcXFyioqJlZWV2dnbg4OCamppCQkJGRkacnJyYmJiysrJAQEBISEisrKxra2uPj491dXWoqKilpaVHR0dwcHCwsLCNjY1FRUWOjo4/Pz9/f3+QkJB5eXnExMSCgoKtra1KSkqBgYFJSUnCwsL5+flvb2+UlJR8fHwxMTGqqqqenp6IiIgYGBibm5tZWVkXFxcGBgaDg4MsLCx3d3ft7e2KioqZmZlTU1PPz886OjonJydERETOzs4fHx+VlZW3t7ciIiIdHR3a2trY2NgHBweMjIw7OzttbW2+vr50dHQuLi4oKCinp6fNzc3JycmAgIDMzMx7e3skJCSLi4tPT08ODg68vLympqZdXFwjIyNQUFDZ2dmzs7NaWVnIyMi5ubm7u7tdXV1hYWF9fX1MTEwICAidnZ3Ly8ugoKC2trZiYWHi4eHBwcEcHBwNDQ20tLQPDw9sa2uhoaE+Pj45ODiSkpIgICCWlpZOTk4VFRVYWFiXl5fh4OACAgLKysrAwMBXV1doaGgvLy8wMDCjo6NgYGCpqalubm4DAwMyMjJfXl7o5+dWVlZeXV0qKio8PDx+fn49PT1ZWFhfX181NTWEhIQUFBSGhoYQEBC6urppaWl4eHiRkZHDw8NqampSUlJcW1sLCwudZbJwAAAExklEQVR4Xr2Wg7MkSxfEM8/pHuPatu21bdu2bfvZtm2bn83/5UX33J6eu3F3Y2Nf3JcxUZURUxO/yTqnugtPvj5+1qgB1Kzxc15CU0eBJ3MA5SlIH4c9tRhg5S5FRjFMGTAZYsIzChk+CAZQgsxp/UBUJMEqblHxpe5PLGMgFIeoYYUz1AG54w0oYrh8d2nMiBMi92Ev3CTiwrXsdKrRu74zvye3X8r1fIXZUVIBqCLSAhiwZKDijbALEWhFc/uyvLCp0JWc77epgnwyG9IvpfVYWF2KIpDGZwAVlE+sAURtyPPPheIQwfZ5r9BSWwSyk0ssiMLAAjIPogqo9t0c/xV+4oHhMASBFay2TfQ9TmoFxIJ0/c/jQAwkLSFTZq6bzs8LYGzgn5MgKqro7GnOhaqqKDQhkSCZZDdiZHtpMIt32xDvP8g78gBRQdfgOMTEBXKCH6j07Q5ARnBhEkw4BRQ40oS2eJtbOTkAiVemcjqnxiAp/JZckwQ1+yZ5gOszIbFiqw1B8P6iMkTTU6Mw64r8webupwvilRaEMli6lckQm9HZ82xy52QHksarB8j5DQC67kmAjCVLevvShgQQ3UEuQB6ZjpzHWD+U5MZ0J4ugm0uLFvKpWIUfGkdy8Tv8woEc5vojbMoXfOAmMVFEzln7UVcAMCzI4yInLIYFSUXOp+QdMxbdx5FhZwP9Z/hXjOUTHhiKKrLx5Zpd5BAHci+5eS85orL4wYQkOoEkMwpneGFBTgTrrWiKDhuSxUu5QPZZfuUc4g7yBZQd4SMQGDuY1gBkPspqF/IheXgvhzW/6nMgotDU10p/IrkqBzKGV9rIbsBEtg0p5CIAxhZe8vcWYScH56JyNrdFgMzxrAFgnuFUF0K++yJ5V1WKC4EACIQuZpF3Qdt4J/kvQKQXksXzUOhansqJtb9vFv87782VaWQyUEbmw0BwRR/IW2RKFcJ/8LgQiKEAKuawHjjIxkYuLoMacciUWNcVeiFQxSE6el9x1IKYCGS5kAPHr5JjvMBwt7vipyw8kl9Ax3Be3VBuDKEyvl0TAPhLOdu0Uwcnc2L7spKP/72FJ31oyIjtZqkL+WwT/7QMMBMPoyDvQm5kub94NtkD2cCFqPsLV0WADrIKOdM5txU4bfeCQlD0N7bDUtVm/h3+bUwZDiQPck58Cu/kP1sA6fNYEczktNK5hZvIa37IQesBmU9ei2C/fU7+QzaNnkT+LmAHkTb+PgRTTPiHcWgQF8ld9etIjrYh0YnkFD9EYCQmMXD5j7T05aIgoEM40w8cOsexSD939hhyTnHu1yQn1UIAgSeFQzRWnPZvVhdBSxaTrB7ttPCg1dmAocB1SRBsSd+fXFcOyxcUbxeFZPo8kuTzROAtZE3S0csVBhSWIh5f0DaKpJDPC6C2Y3cYgYYCAILy88XWBBvy3fcuxJFrFXFFre5yv1RncKyijwyBSsxh+A8JSVRE1Rrcd7yKiGUNRIdxDSAifV/8rlVR+yO9YFGgN8mPCZB+/pGbzdvIamu+iVT78wp/y3J1ITeWILqEMwDFravf28rNF0pt2IvblNj3rlu4QSoAuW3ZN8g9rb/BXbgpuTzUOYAKlaePw/GT+0b+Wg260WzZfT///xdL4xWenMFdsgAAAABJRU5ErkJggg=="
        val iconBitmap = GlossomAdsUtils.decodeBase64(iconBase64)
        if (iconBitmap != null) {
            val scaledIcon = Bitmap.createScaledBitmap(iconBitmap, GlossomAdsUtils.convertDpToPixel(this, 48).toInt(), GlossomAdsUtils.convertDpToPixel(this, 20).toInt(), true)
            icon.setImageBitmap(scaledIcon)
        }
        icon.setOnClickListener { clickedView -> onSkipClick(this, clickedView) }
    }

    /**
     * Both bitmaps are scaled to 28 dp square and kept for setSoundEnabled, which picks one
     * whenever the sound state changes.
     */
    private fun setupSoundIcon() {
        val iconScaleSize = GlossomAdsUtils.convertDpToPixel(this, 28).toInt()
        val soundOnIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEn0lEQVR4AV2Uc3AkWxSH79q2bdu2bduM0ZMOJy/mxMnaG07MP7JZTNaKs7ZRb95kZn7v3K5KL07V1xdV97s8zX6P7Ozs6gTj/Pz5s83nzz82fPz83fv9xy/n3r//dO7jx69eX7/+WPv27Y9WBCPkMZXIFQDVCVZY+Kr5uw+f/Z49f/312bOXeFxQhDt370nw+rPnL/H8xZvPb99/9iwvL29MyGM5/CN3PH/+eiSJXpWUPsHly9EIDgnWq4JUupCQEF1QUJBOpQrkdX10dAzKy5+R/NXTFy/eDiJkh7zk0tJnI0pKyv/NyMiCu7ub1sfHx0ASo6+vD+zs7ODm5obAwECoVCqjt5eXwcrKQpuWlo6i4tJvBQVlAwkurcY/7N69e00KCoufJyenwF60+8/H2xv/uLpi39492LljOy6cPw8fH28Igi0cHOxhamKCSxcvwszMRBsXF4+CguKShw8f1icY458HDx575uVdw9bNm7Q7d+zAhnXrsHTxYgQGBKCsrAw8NBoNlixaKIn5ZLm5uUhLS8OiBfO0Gs1NPHpU5EgwdutWcYvc3LyPgiDAy9PTcOb0aURERIAmwu+Rn68BPQTagYiioiLY24u4e/cudu/aqXd3c8f16/mv8/NLG9F2H66Ii0vAoYMH9Fqt1oi/Qq/Xg0d6ejroTPmkSE5OxqmTJ5GakoLQkBDjkkULDJmZ2bhz5/58lnfthjI0NAzmZma6ysEGg0HCaDQSBvBIIYmfn6+0Kn5BKSQ7deoUoqOj0a9n1wr+KvLybgh0yzlRfMmHDx3UVVRUgAcXUchyHjk5ORg9cgTu378PTw8PpKamIiI8HGq1Go0Z00VFRSEzK0fF6OojnZ2c+ZZ1FPI2ufR3YVZWFkaNGC4JPdzdpRXys46Pj+NnS+8zlI4iPZCp1SlOrkpX7N+3V4e/gmSyMCEhAWFhodJte9AKefvs2TM4TdsmYUUYHZtanWTNYmISFqtUwZgyfpzhypUrxtLSUnoCj0C5/Mf2k5KScPzYMQi2tsjMzJSeVBaVokJh7NGhtSEyIgqxsepZJIxpHBYW/mbDurV8Jn37Fk14iV30Hm/cuIHKc9Vobkj9vj4+dJt3oBBspafUvCbT79y+HSR8duLEiXqMPiwiIsrB28sb40cP186cNhWzpk9D9w5tJIGVpQUeP37Mtyu1RUpDSwsL3Lp1CzwtqU/r7+eP8PBIK4Ix/hFDQuoG+AcWmhw5ir7dO2unTBiPGVOnEJMlCadT6xaYPkVqY/bMGfz9STLToybw9wu4J4piTYKxCxcuVCMYHXRvd3ePj/v37cPAPj21Qwf0048ZOdw4bdJETCUmjR+LsSOHUznOOKhPTz2XHTxwgN6k+2tvpXdXQnLxDyNzdYK5uLj0VjorC2ysrLFo/nwMGdDP0Ld7lwpC16d7Z13fHl0raCIDz2mFoIDSRXlPqVR2JWQHr3DkjiNHjtRxdnS2s7UVXvK/yt7de7Bty1Zs27oVe/fsgamJKd208NzJwcl6xYoVNQl57N9Cefscc3PzBvYK+3miINpSqAQbIVBhq7ARRcfZpqam9QhGyGMq+R8L0w4eH/I0uAAAAABJRU5ErkJggg=="
        val iconBitmap = GlossomAdsUtils.decodeBase64(soundOnIconBase64)
        if (iconBitmap != null) {
            val scaledIcon = Bitmap.createScaledBitmap(iconBitmap, iconScaleSize, iconScaleSize, true)
            soundOnBitmap = scaledIcon
        }
        val soundOffIconBase64 = "iVBORw0KGgoAAAANSUhEUgAAABQAAAAUCAYAAACNiR0NAAAEgUlEQVR4AW2TA5QcWxPHO7Zt27Zt2zZn46y9O1wMlrFtO5NvbW+4+k525iXzovH/1e1z0mGd82sU/n3r3mruZ3v48GFpgmMUF39p8I/h82K93iAr1n88VVz88ZT+w79Sg+Hzos+fP9cnOMbPNQzhAUBpgsvPz6/1XvdB8S6vyPAurwAZmdlITEpm8M/Ml5df9PG9Ti/Py8urSQi1DHYRHO/eFfUhoYKXr97g/IULUGvUVqVKadZoNGaVWmVWKoPZs5XFKIfEC/MLCwt7EYKGsOSXL9/1zn355uv9+w/g7+9nlMtlNpVKZVcoFHB2doafnx+Cg4OhVCrtCrncJvb3Nz548BBU8+XNmzc9CV6Lbzc5OblGZmZO3s2bt+Hq4mySy2Tw9fXBpo0bsWb1Kpw+fRoKhRxOjgchEYt5pFIJnJ0Omm7euo3M7Ny3CQkJ1QmOY5e0tCyxVvs/rFyxzLh2zRosWbwIM6dPR1BgIF6+fAlmsbGxmDd3Dtzd3AQ8PTzgINppjIqKQXp6th/BcfHx8XWePdPqnRwdIZGIbSeOH0d4eDhSU1Pxs0VHR2Pc2DFYvWoVtm7ZAtHOnbSA5dTFBpufrx+0L6J0GRkZtbiE5OQ5ly9fZUnWb9++2fGbWa1WMLt16xYuXDgPmgJMmjABNGWg7pCWlmYfP3a09d69B4iPT5rFUaveISGh2OUgMlssFjCz2Ww8drudvzN7/PgxFi5YgK9fvzIR0N7zcSUd1Mhhg81nz57DixdRHnQojyL9/cW0ws1mMjBjiWTfxYWW2aqmTZ2K7x92dXXlfYvmz6NxCsGDB4/CuTt37kZ4enjygiaTSWiTif4sqNVq+eLnz5/DYDBAp9MhOzsbkyZOwKjhQ8zBQcG4efNOGHf9+k13H29ftrlm/GpC68xu3riBY0ePghk7wDGjR/HtJyUlsQ+ZNWoNrl274cpdvHh1ukqpxrDBA23Pnz2zszFJT0/Hly9ffm6f37MtmzfR7DmhXqXSaNu8CdauXg2aWXvfHl1toaFhOH/+8lQuMjKyOr38f8miRexL1sZ1avCtraHkqKgoYb9ovHh/v57dMXXSREylVocM6MfXrKFRCguLKDpz5kw1ji5ceHikm0wqw+D+vY1jR43EOGqnTdNGvMCe3btB80UFYahVmuPFRg0bgtHDh2LCmNEYNmiAUSaVgzRcCI5jFxcXl4qBgUFZbFg7tm5uHD5kEMaMHMHgRRnNG9TB0IEDiP5g8eGDB6F9iyZGh50iUG2GVCqtQHBshaUITiwWt/f3E+u2bNqMrh3aGnt26WQd0Le3feSwoWDQHmNQv74YSL6eXTtZWc6WzZtBI1cskUjaErwWu7AVliY4d3ffdl5e3hkH9h/AtCmTQaK2jq1bWAhzh9bNzR3btLAw3/QpU8ByvL2807y8vNoSggZ7YAiOOXPmVPDw8HA6eOBgvoNIhI3rN2DVypU8GzdsgIPIASzm7u7puHz58vKEUPu7oNA+Y/fu3VXIN9HR0eWg4wHHYIaTk9MB+jsmkL/y32oY/wEd2P+2okFpaQAAAABJRU5ErkJggg=="
        val soundOffIconBitmap = GlossomAdsUtils.decodeBase64(soundOffIconBase64)
        if (soundOffIconBitmap != null) {
            val scaledOffIcon =
                Bitmap.createScaledBitmap(soundOffIconBitmap, iconScaleSize, iconScaleSize, true)
            soundOffBitmap = scaledOffIcon
        }
        // The bitmaps are prepared even without an icon view, because setSoundEnabled tolerates a
        // missing view.
        val soundIcon = soundIconView ?: return
        soundIcon.visibility = View.VISIBLE
        soundIcon.setOnClickListener { clicked -> onSoundToggleClick(this, clicked) }
    }

    /**
     * Resumes rotation after a pause, but only while images remain past the current index. The
     * remaining time is clamped at zero and 500 ms is added. Example: paused with 1200 ms left, it
     * fires after 1700 ms; if the due time had already passed (-300), it fires after 500 ms.
     */
    private fun rescheduleAdChange() {
        if (preparedAdFiles.size > 1 && preparedAdFiles.size > adChangeCount) {
            val runnable = adChangeRunnable ?: return
            if (adChangeRemainMs < 0) {
                adChangeRemainMs = 0L
            }
            adChangeRemainMs += 500L
            adChangeTargetTime = System.currentTimeMillis() + adChangeRemainMs
            handler?.postDelayed(runnable, adChangeRemainMs)
        }
    }

    /**
     * Called from onResume and from each tick, so the countdown keeps itself going one second at a
     * time until finished is set.
     */
    private fun scheduleCountdownTick() {
        if (!finished) {
            val runnable = countdownRunnable ?: return
            handler?.postDelayed(runnable, 1000L)
        }
    }

    /**
     * The delay is one interval minus the time between intervalStartTime and the last tick,
     * clamped at zero. Example: an interval of 10 with no tick yet gives a delay of 10000 ms. A
     * zero intervalLastTime means setupIntervalEvent never started the event.
     */
    private fun scheduleIntervalEvent() {
        val interval = playedEventInterval
        if (interval <= 0) {
            return
        }

        if (intervalLastTime > 0L) {
            val runnable = intervalRunnable ?: return
            val targetElapsed = interval * 1000L
            val currentElapsed = intervalLastTime - intervalStartTime
            val delay = if (currentElapsed >= targetElapsed) 0L else targetElapsed - currentElapsed
            handler?.postDelayed(runnable, delay)
        }
    }

    /**
     * Only drops pending posts; it does nothing when the runnable or the handler is null.
     */
    private fun cancelCountdownTick() {
        val runnable = countdownRunnable
        if (runnable != null) {
            handler?.removeCallbacks(runnable)
        }
    }

    private fun cancelIntervalEvent() {
        val runnable = intervalRunnable
        if (runnable != null) {
            handler?.removeCallbacks(runnable)
        }
    }

    /**
     * Timers are cancelled first, while handler is still set. Once handler is null,
     * removeCallbacks can no longer reach runnables that are already posted, and any later
     * schedule call becomes a no-op. Runs before closeAd on the close and skip clicks. Exceptions
     * are swallowed.
     */
    override fun destroy() {
        try {
            pausePlayback(false)
            handler = null
            countdownRunnable = null
            intervalRunnable = null
            adChangeRunnable = null
            imageDrawable = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                animatedDrawable?.stop()
                animatedDrawable = null
            }
            gifStream = null
            adView?.destroy()
            textureView?.destroyDrawingCache()
            releaseMediaPlayer()
            surfaceTexture = null
            soundOnBitmap = null
            soundOffBitmap = null
        } catch (e: Exception) {
        }
    }

    /**
     * Stops all timers, and sets finished so that onPause and onResume no longer restart anything.
     * Releasing the player also clears contentLayout, which leaves the end card and the close
     * button as the visible screen.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        pausePlayback(false)
        finished = true

        soundIconView?.visibility = View.GONE
        countdownLayout?.visibility = View.GONE
        closeButtonLayout?.visibility = View.VISIBLE
        endCardView?.visibility = View.VISIBLE
        skipView?.visibility = View.GONE

        releaseMediaPlayer()
        sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        sAdNetworkWorker?.finishPlaying()
    }

    /**
     * Android delivers this only when the activity handles the configuration change itself instead
     * of being recreated. The margins and the video and end-card sizes are then recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig.orientation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must be looked up before content is prepared, because loadAd and
        // createTextureView add into contentLayout.
        setContentView(R.layout.adfurikun_reward_ad)

        contentLayout = findViewById(R.id.fl_main_content)
        endCardView = findViewById(R.id.iv_end_card)
        soundIconView = findViewById(R.id.iv_sound_icon)
        countdownLayout = findViewById(R.id.fl_countdown)
        countdownText = findViewById(R.id.tv_countdown)
        closeButtonLayout = findViewById(R.id.fl_close_button)
        closeButtonView = findViewById(R.id.iv_close_button)
        privacyPolicyView = findViewById(R.id.iv_privacy_policy_icon)
        skipView = findViewById(R.id.iv_skip_icon)
        val worker = sAdNetworkWorker
        imageContents = worker?.isImageContents == 1
        // A disabled sound option starts the ad muted. prepareMediaPlayer applies the setting
        // through setSoundEnabled once the player exists.
        if (AdfurikunMovieOptions.soundStatus == AdfurikunSdk.Sound.DISABLE) {
            soundOn = false
        }

        val hasContent = if (imageContents) {
            prepareAdList()
        } else {
            val preparedAdList = worker?.preparedAdList()
            // Video mode needs a worker and at least one prepared file. Only the path is kept
            // here; the player is built later, once the surface exists.
            if (worker != null && !preparedAdList.isNullOrEmpty()) {
                adFilePath = preparedAdList[0].toString()
                createTextureView()
                true
            } else {
                false
            }
        }

        // On missing content the worker is told playback failed and the activity finishes before
        // the handler or any view is set up.
        if (!hasContent) {
            sAdNetworkWorker?.failedPlaying()
            closeAd()
            return
        }

        // Created after content preparation. loadAd needs no handler, but scheduleAdChange and
        // every later post use this one.
        handler = Handler(Looper.getMainLooper())
        setupCloseButton()
        setupPrivacyIcon()
        setupCountdown()
        setupIntervalEvent()
        // Image mode reports the start at once. Video mode reports it from onSeekComplete after
        // the player is prepared.
        if (imageContents) {
            scheduleAdChange()
            sAdNetworkWorker?.startPlaying()
            return
        } else {
            setupSoundIcon()
            setupEndCard()
            setupSkipIcon()
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion and show the end card for a failed video.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        sAdNetworkWorker?.failedPlaying()
        closeAd()
        return true
    }

    /**
     * The back key is reported as unhandled and not passed to the superclass, so Activity's
     * default back handling in onKeyDown does not run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Passes true so the time left until the next image change is recorded before the timers are
     * cancelled.
     */
    override fun onPause() {
        super.onPause()
        if (!finished) {
            pausePlayback(true)
            mediaPlayer?.takeIf { it.isPlaying }?.pause()
            sAdNetworkWorker?.sendApplicationStateEvent(false)
        }
    }

    /**
     * Starting from position 0 means onSeekComplete fires, and that is where the worker is told
     * playback started.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        mediaPlayer?.seekTo(0)
        startPlayback()
    }

    /**
     * Cancelling before posting again means repeated resumes never leave duplicate timers queued.
     * On the first resume after onCreate this also removes the image change posted by
     * scheduleAdChange without recording time, so rescheduleAdChange posts the full interval plus
     * 500 ms.
     */
    override fun onResume() {
        super.onResume()
        if (!finished) {
            pausePlayback(false)
            scheduleCountdownTick()
            scheduleIntervalEvent()
            rescheduleAdChange()

            // prepareMediaPlayer returns early until the TextureView has a surface, so on first
            // launch the player is actually built from onSurfaceTextureAvailable.
            if (mediaPlayer != null) {
                startPlayback()
            } else {
                prepareMediaPlayer()
            }
            sAdNetworkWorker?.sendApplicationStateEvent(true)
        }
    }

    /**
     * Only the seekTo(0) in onPrepared triggers this, so the start event follows each preparation
     * of the player.
     */
    override fun onSeekComplete(mp: MediaPlayer?) {
        sAdNetworkWorker?.startPlaying()
    }

    private fun releaseMediaPlayer() {
        val player = mediaPlayer
        if (player != null) {
            // reset then release frees the player's resources, and the field is cleared so
            // onResume knows it must prepare again.
            player.reset()
            player.release()
        }
        mediaPlayer = null

        // Clearing the container drops the TextureView (or image view) along with the player.
        val layout = contentLayout ?: return
        layout.removeAllViews()
    }

    /**
     * Safe to call before a surface exists; it returns until the TextureView is available and is
     * called again from the surface listener.
     */
    private fun prepareMediaPlayer() {
        if (textureView?.isAvailable != true) {
            return
        }
        textureView?.visibility = View.VISIBLE

        var inputStream: FileInputStream? = null
        var surface: Surface? = null
        try {
            surface = Surface(surfaceTexture)
            val currentPlayer = mediaPlayer
            // An existing player is reset back to its idle state so a new data source can be set
            // on it; otherwise a new player is built with this activity as every listener.
            if (currentPlayer != null) {
                currentPlayer.reset()
            } else {
                MediaPlayer().apply {
                    setOnPreparedListener(this@AdfurikunRewardAd)
                    setOnCompletionListener(this@AdfurikunRewardAd)
                    setOnSeekCompleteListener(this@AdfurikunRewardAd)
                    setOnErrorListener(this@AdfurikunRewardAd)
                    setScreenOnWhilePlaying(true)
                    mediaPlayer = this
                }
            }
            // Applies the current sound state to the player's volume and to the icon before
            // preparing.
            setSoundEnabled(soundOn)

            val preparedPlayer = mediaPlayer ?: return
            preparedPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            inputStream = FileInputStream(adFilePath)
            preparedPlayer.setDataSource(inputStream.fd)
            preparedPlayer.setSurface(surface)
            // Preparation is asynchronous; onPrepared continues the flow on success and onError on
            // failure.
            preparedPlayer.prepareAsync()
        } catch (e: Exception) {
            sAdNetworkWorker?.failedPlaying()
            closeAd()
        } finally {
            // setDataSource(FileDescriptor) leaves closing the descriptor to the caller, and
            // closing it once the call has returned does not affect playback. The stream is closed
            // on both the success and the failure path. The player keeps its own reference to the
            // surface, so this one is released too.
            surface?.release()
            inputStream?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A missing worker passes an empty URL to the browser helper.
     */
    private fun openPrivacyPolicy(view: View) {
        Util.openExternalBrowser(sAdNetworkWorker?.privacyPolicyUrl ?: "")
    }

    /**
     * Video mode only. The video size is read from the player when one exists; otherwise the last
     * known size is used. The TextureView and end card each get the size returned by
     * Util.convertMoviePlayerSizeByScreen, centered in the parent.
     */
    private fun updateVideoLayout() {
        if (imageContents) {
            return
        }

        try {
            val screen = Util.getDisplaySize(this)
            val screenWidth = screen.x
            val screenHeight = screen.y

            mediaPlayer?.let {
                videoWidth = it.videoWidth
                videoHeight = it.videoHeight
            }

            if (screenWidth > 0 && screenHeight > 0 && videoWidth > 0 && videoHeight > 0) {
                val screenSize = Util.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, videoWidth, videoHeight)
                val params = RelativeLayout.LayoutParams(screenSize.x, screenSize.y)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)

                // The TextureView is resized only while a player exists. After completion the end
                // card is the only view resized.
                if (mediaPlayer != null) {
                    textureView?.layoutParams = params
                }
            }

            if (screenWidth > 0 && screenHeight > 0 && endCardWidth > 0 && endCardHeight > 0) {
                val screenSize = Util.convertMoviePlayerSizeByScreen(screenWidth, screenHeight, endCardWidth, endCardHeight)
                val params = RelativeLayout.LayoutParams(screenSize.x, screenSize.y)
                params.addRule(RelativeLayout.CENTER_IN_PARENT)
                endCardView?.layoutParams = params
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The worker is notified and the global playing state is released before the activity
     * finishes.
     */
    private fun closeAd() {
        sAdNetworkWorker?.adClose()
        AdfurikunSdk.releaseAdPlaying()
        finish()
    }

    /**
     * The image view gets 48 dp margins on the long sides: left and right in landscape, top and
     * bottom otherwise. Only adView takes these parameters; the video and end card are sized in
     * updateVideoLayout.
     */
    private fun updateLayoutForOrientation(orientation: Int) {
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)

        val margin = Util.convertDpToPx(this, 48)
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.setMargins(margin, 0, margin, 0)
        } else {
            params.setMargins(0, margin, 0, margin)
        }

        adView?.layoutParams = params
        updateVideoLayout()
    }

    /**
     * On is half volume on both channels and off is silence. The state is stored so each tap of
     * the sound icon flips it.
     */
    private fun setSoundEnabled(enabled: Boolean) {
        val soundIcon = soundIconView
        if (enabled) {
            soundIcon?.setImageBitmap(soundOnBitmap)
            mediaPlayer?.setVolume(0.5f, 0.5f)
        } else {
            soundIcon?.setImageBitmap(soundOffBitmap)
            mediaPlayer?.setVolume(0f, 0f)
        }
        soundOn = enabled
    }

    private fun setRoundBackground(view: View?) {
        if (view == null) return
        val background = GradientDrawable()
        // The radius is far larger than these small views, and GradientDrawable caps it at half
        // the shorter side, so the corners become fully round.
        background.cornerRadius = 1000f
        background.setColor(Color.WHITE)
        view.background = background
    }

    /**
     * Only with more than one image. With one image adChangeRunnable stays null, so
     * rescheduleAdChange and pauseAdChange have nothing to act on.
     */
    private fun scheduleAdChange() {
        val size = preparedAdFiles.size
        if (size > 1) {
            // Each prepared image gets an equal share of the close time
            adChangeIntervalMs = (sAdNetworkWorker?.closeSec ?: 5) * 1000L / size
            val changeRunnable = Runnable {
                advanceAdChange(this)
            }
            adChangeRunnable = changeRunnable
            adChangeRemainMs = adChangeIntervalMs
            adChangeTargetTime = System.currentTimeMillis() + adChangeRemainMs
            handler?.postDelayed(changeRunnable, adChangeIntervalMs)
        }
    }

    /**
     * The flag only decides whether the remaining image-change time is recorded. onPause passes
     * true; the other callers only need the cancellation.
     */
    private fun pausePlayback(pause: Boolean) {
        cancelCountdownTick()
        cancelIntervalEvent()
        pauseAdChange(pause)
    }

    /**
     * The TextureView is sized from the video, which is known once the player is prepared, before
     * playback starts. A player that is already playing is left alone.
     */
    private fun startPlayback() {
        val player = mediaPlayer ?: return
        if (!player.isPlaying) {
            updateVideoLayout()
            player.start()
        }
    }

    private fun pauseAdChange(pause: Boolean) {
        // Remember how long is left until the next image change
        if (pause) {
            // The result can be negative if the change was already due; rescheduleAdChange clamps
            // it to zero.
            adChangeRemainMs = adChangeTargetTime - System.currentTimeMillis()
        }
        val runnable = adChangeRunnable
        if (runnable != null) {
            handler?.removeCallbacks(runnable)
        }
    }

    /**
     * A click counts at any time unless the worker restricts clicks to FINISH, in which case it
     * only counts after finished is set. With a null lpUrl nothing happens. onClick is reported
     * only when the browser helper returns true.
     */
    private fun handleClickThrough(ad: AdfurikunRewardAd, view: View) {
        if (sAdNetworkWorker?.clickValidTiming != AdNetworkWorker_9998.ClickValidTiming.FINISH || ad.finished) {
            val url = sAdNetworkWorker?.lpUrl ?: return
            // When closing before the transition is requested, finish and close are done before
            // the browser is opened.
            if (sAdNetworkWorker?.adCloseBeforeTransition == 1 && url.isNotEmpty()) {
                sAdNetworkWorker?.finishPlaying()
                ad.closeAd()
            }
            if (Util.openExternalBrowser(url)) {
                sAdNetworkWorker?.onClick()
            }
        }
    }

    /**
     * The worker is told of the finish here only in image mode; in video mode onCompletion already
     * sent finishPlaying.
     */
    private fun onCloseClick(ad: AdfurikunRewardAd, view: View) {
        ad.destroy()
        if (ad.imageContents) {
            sAdNetworkWorker?.finishPlaying()
        }
        ad.closeAd()
    }

    /**
     * The end card is shown only after completion, so no finish event is sent here. Otherwise this
     * mirrors the click-through handling without the timing check.
     */
    private fun onEndCardClick(ad: AdfurikunRewardAd, view: View) {
        val url = sAdNetworkWorker?.lpUrl ?: return
        if (sAdNetworkWorker?.adCloseBeforeTransition == 1 && url.isNotEmpty()) {
            ad.closeAd()
        }
        if (Util.openExternalBrowser(url)) {
            sAdNetworkWorker?.onClick()
        }
    }

    /**
     * Skipping is reported as failed playback, not as a finish.
     */
    private fun onSkipClick(ad: AdfurikunRewardAd, view: View) {
        ad.destroy()
        sAdNetworkWorker?.failedPlaying()
        ad.closeAd()
    }

    private fun onSoundToggleClick(ad: AdfurikunRewardAd, view: View) {
        ad.setSoundEnabled(!ad.soundOn)
    }

    /**
     * Reports whole seconds since the event started, e.g. a start at T and a tick at T+20500 sends
     * 20, then posts again one full interval later.
     */
    private fun onIntervalTick(ad: AdfurikunRewardAd) {
        val currentTime = System.currentTimeMillis()
        ad.intervalLastTime = currentTime
        sAdNetworkWorker?.sendPlayedIntervalEvent(((currentTime - ad.intervalStartTime) / 1000L).toInt())

        val runnable = ad.intervalRunnable ?: return
        ad.handler?.postDelayed(runnable, ad.playedEventInterval * 1000L)
    }


    /**
     * Each tick decrements first, so the last value shown is 1 and zero is never displayed.
     */
    private fun onCountdownTick(ad: AdfurikunRewardAd) {
        ad.countdownSec--
        if (ad.countdownSec > 0) {
            ad.countdownText?.text = ad.countdownSec.toString()
            ad.scheduleCountdownTick()
            val skipSec = sAdNetworkWorker?.skipSec ?: 0
            val worker = sAdNetworkWorker
            if (worker == null || !worker.isSkipEnable) {
                return
            }

            // Skip appears once at least skipSec seconds have passed. Example: closeSec 30 and
            // skipSec 5 keep it hidden while the countdown is above 25 and show it from 25, the
            // fifth tick.
            if ((sAdNetworkWorker?.closeSec ?: 5) - skipSec < ad.countdownSec || ad.finished) {
                return
            }

            val skipView = ad.skipView ?: return
            skipView.visibility = View.VISIBLE
            return
        }

        // At zero, image mode ends here with the close button. In video mode the countdown simply
        // stops; the end is driven by onCompletion.
        if (ad.imageContents) {
            ad.pausePlayback(false)
            ad.countdownLayout?.visibility = View.GONE
            ad.closeButtonLayout?.visibility = View.VISIBLE
            ad.finished = true
            sAdNetworkWorker?.sendDisplayedCloseButtonEvent()
        }
    }

    /**
     * Advances to the next index and shows that file, then posts the next change a full interval
     * later. With 3 images the changes fall at 1 and 2 intervals. The third run raises the index
     * to 3 and posts nothing, so the last image stays and rescheduleAdChange has nothing left to
     * resume.
     */
    private fun advanceAdChange(ad: AdfurikunRewardAd) {
        ad.adChangeCount++
        if (ad.preparedAdFiles.size > ad.adChangeCount) {
            ad.loadAd(ad.preparedAdFiles[ad.adChangeCount])

            val changeRunnable = ad.adChangeRunnable ?: return
            ad.adChangeRemainMs = ad.adChangeIntervalMs
            ad.adChangeTargetTime = System.currentTimeMillis() + ad.adChangeRemainMs
            ad.handler?.postDelayed(changeRunnable, ad.adChangeIntervalMs)
        }
    }
}
