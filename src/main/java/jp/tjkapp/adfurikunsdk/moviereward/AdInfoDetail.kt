package jp.tjkapp.adfurikunsdk.moviereward

import android.os.Bundle
import org.json.JSONObject

/** One network entry of the ad info. */
class AdInfoDetail(json: JSONObject) {
    val adNetworkKey: String = json.getString("adnetwork_key")

    /** Country code to weight. */
    val weight: HashMap<String, Int>? = json.optJSONObject("weight")?.let { weights ->
        HashMap<String, Int>().apply {
            weights.keys().forEach { put(it, weights.getInt(it)) }
        }
    }

    val isTestMode: Boolean = json.optBoolean("test_mode")

    private val param: JSONObject = json.optJSONObject("param") ?: JSONObject()

    /** The network's parameters, each as a string. */
    fun convertParamToBundle(): Bundle = Bundle().apply {
        param.keys().forEach { putString(it, param.getString(it)) }
    }
}
