/*
 * Creates an app-open ad for the app id in the intent, registers a listener, then initializes and
 * loads it. A successful prepare plays the ad straight away over this screen. Each ending callback
 * (prepare failure, close or failed play) goes through done(). done() destroys the ad, drops the
 * reference and finishes the activity, so the screen makes one attempt and ends.
 */
package jp.tjkapp.adfurikunsdk.example

import android.app.Activity
import android.os.Bundle
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAd
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunAppOpenAdListener
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError
import jp.tjkapp.adfurikunsdk.moviereward.AppOpenAdData

/** An app's screen that shows an app-open ad of the app id in its intent, then finishes. */
class ExampleActivity : Activity() {

    /**
     * Kept so that done() can destroy the ad; it is null once the screen is finished with it.
     */
    private var appOpenAd: AdfurikunAppOpenAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra(EXTRA_APP_ID)
        val ad = AdfurikunAppOpenAd(appId, this)
        appOpenAd = ad
        ad.setAdfurikunAppOpenAdListener(object : AdfurikunAppOpenAdListener {
            override fun onPrepareSuccess(appId: String?) {
                println("onPrepareSuccess appId=$appId")
                // The qualified this names the activity, not the anonymous listener object.
                ad.play(this@ExampleActivity)
            }

            override fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?) {
                println("onPrepareFailure appId=$appId error=${error?.errorType} networks=${describe(error)}")
                done()
            }

            override fun onStartPlaying(data: AppOpenAdData) {
                println("onStartPlaying adnetworkKey=${data.adnetworkKey}")
            }

            override fun onAdClose(data: AppOpenAdData) {
                println("onAdClose adnetworkKey=${data.adnetworkKey}")
                done()
            }

            override fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?) {
                println("onFailedPlaying adnetworkKey=${data.adnetworkKey} error=${error?.errorType} networks=${describe(error)}")
                done()
            }
        })
        ad.initialize()
        ad.load(5000)
    }

    /**
     * Joins each network's failure as "key: code message", separated by the default ", ". It is
     * null when there is no error or the error carries no list.
     */
    private fun describe(error: AdfurikunMovieError?) =
        error?.errors?.joinToString { "${it.adNetworkKey}: ${it.errorCode} ${it.errorMessage}" }

    private fun done() {
        appOpenAd?.destroy()
        appOpenAd = null
        finish()
    }

    companion object {
        const val EXTRA_APP_ID = "app_id"
    }
}
