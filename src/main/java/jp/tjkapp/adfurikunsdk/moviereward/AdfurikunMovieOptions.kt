package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Settings an app sets before it loads ads. Null means "not set": the networks keep their own
 * defaults.
 */
object AdfurikunMovieOptions {
    var soundStatus: AdfurikunSdk.Sound? = null
    var isChildDirected: Boolean? = null
    var hasUserConsent: Boolean? = null
}
