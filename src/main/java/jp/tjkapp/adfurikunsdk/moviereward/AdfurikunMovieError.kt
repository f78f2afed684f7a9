package jp.tjkapp.adfurikunsdk.moviereward

/** What the app is told when a load or a play fails, with the failures of the networks tried. */
class AdfurikunMovieError(
    val errorType: MovieErrorType,
    val errors: List<AdNetworkError>? = null
) {
    enum class MovieErrorType {
        LOADING,
        NO_AD,
        API_REQUEST_FAILURE,
        PLAYBACK_FREQUENCY_FAILURE,
        PLAYBACK_FREQUENCY_INTERVAL_FAILURE,
        FAILED_PLAYING
    }
}
