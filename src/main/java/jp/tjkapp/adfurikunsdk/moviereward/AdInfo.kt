package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * The app's ad info as the ad server sends it:
 * {"delivery_weight_mode": "WATERFALL", "config": {...}, "ad_networks": [{"adnetwork_key": ...,
 * "weight": {"JP": 10}, "test_mode": false, "param": {...}}, ...]}
 */
class AdInfo(json: JSONObject) {
    val deliveryWeightMode: DeliveryWeightMode =
        DeliveryWeightMode.valueOf(json.optString("delivery_weight_mode", DeliveryWeightMode.WATERFALL.name))

    val adInfoConfig: AdInfoConfig = AdInfoConfig(json.optJSONObject("config") ?: JSONObject())

    val adInfoDetailArray: ArrayList<AdInfoDetail> = ArrayList<AdInfoDetail>().apply {
        val networks = json.getJSONArray("ad_networks")
        for (i in 0 until networks.length()) {
            add(AdInfoDetail(networks.getJSONObject(i)))
        }
    }

    /**
     * Entries with a positive weight for the region come first, drawn at random with chances
     * proportional to their weights; then the entries of weight 0, in the server's order.
     */
    fun sortOnHybrid() {
        val region = Util.getCountryCodeFromRegion()
        val selector = RandomWeightSelector()
        val unweighted = ArrayList<AdInfoDetail>()
        for (detail in adInfoDetailArray) {
            val weight = detail.weight?.get(region) ?: 0
            if (weight > 0) {
                selector.add(detail.adNetworkKey, weight, detail)
            } else {
                unweighted.add(detail)
            }
        }
        adInfoDetailArray.clear()
        while (true) {
            val entity = selector.nextEntity() ?: break
            adInfoDetailArray.add(entity.userdata as AdInfoDetail)
        }
        adInfoDetailArray.addAll(unweighted)
    }
}
