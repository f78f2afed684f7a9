package jp.tjkapp.adfurikunsdk.moviereward

/** The ad that the callbacks are about: the key of the network that shows it. */
class AppOpenAdData(val adnetworkKey: String?)
