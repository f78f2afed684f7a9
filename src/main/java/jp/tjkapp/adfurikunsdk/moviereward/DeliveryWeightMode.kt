package jp.tjkapp.adfurikunsdk.moviereward

/** How the networks of the ad info are ordered for a load. */
enum class DeliveryWeightMode {
    WATERFALL,
    HYBRID,
    RANDOM
}
