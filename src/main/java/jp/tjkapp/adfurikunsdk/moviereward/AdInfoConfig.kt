package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/** The app's delivery settings of the ad info; 0 turns a limit off. */
class AdInfoConfig(json: JSONObject) {
    val playbackFrequency: Int = json.optInt("playback_frequency")
    val playbackFrequencyInterval: Int = json.optInt("playback_frequency_interval")
    /** Seconds a network may take to load. */
    val adnwTimeout: Int = json.optInt("adnw_timeout")
}
