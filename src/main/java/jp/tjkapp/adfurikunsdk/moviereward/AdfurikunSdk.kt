package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/**
 * Library-wide state: the app context, one Handler on the main looper, and the activity that a
 * full-screen ad plays over, from play() until the ad screen closes.
 */
object AdfurikunSdk {

    enum class Sound {
        ENABLE,
        DISABLE
    }

    /** Set by the app to have the networks deliver their test ads. */
    var isAdNetworkTestMode: Boolean = false

    private var appContext: Context? = null
    private var mainThreadHandler: Handler? = null
    private var currentActivity: WeakReference<Activity>? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        mainThreadHandler = Handler(Looper.getMainLooper())
    }

    fun getAppContext(): Context? = appContext

    fun getMainThreadHandler(): Handler? = mainThreadHandler

    fun getCurrentActivity(): Activity? = currentActivity?.get()

    fun setActivity(activity: Activity?) {
        currentActivity = activity?.let { WeakReference(it) }
    }

    fun releaseAdPlaying() {
        currentActivity = null
    }
}
