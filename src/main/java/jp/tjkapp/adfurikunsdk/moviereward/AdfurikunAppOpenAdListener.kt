/*
 * Prepare results carry the app id; play events carry the key of the network showing the ad.
 */
package jp.tjkapp.adfurikunsdk.moviereward

/** The app's callbacks for an AdfurikunAppOpenAd. */
interface AdfurikunAppOpenAdListener {
    fun onPrepareSuccess(appId: String?)
    fun onPrepareFailure(appId: String?, error: AdfurikunMovieError?)
    fun onStartPlaying(data: AppOpenAdData)
    fun onAdClose(data: AppOpenAdData)
    fun onFailedPlaying(data: AppOpenAdData, error: AdfurikunMovieError?)
}
