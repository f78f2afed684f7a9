package jp.tjkapp.adfurikunsdk.moviereward

/** One network's failure to load or to play. */
class AdNetworkError(
    val adNetworkKey: String?,
    val errorCode: Int?,
    val errorMessage: String?
)
