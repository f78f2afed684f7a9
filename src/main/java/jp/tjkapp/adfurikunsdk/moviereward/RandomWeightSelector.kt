package jp.tjkapp.adfurikunsdk.moviereward

import kotlin.random.Random

/** Draws entities one by one, each with a chance proportional to its weight. */
class RandomWeightSelector {

    class Entity(val key: String?, val weight: Int, val userdata: Any?)

    private val entities = ArrayList<Entity>()

    fun add(key: String?, weight: Int, userdata: Any?) {
        entities.add(Entity(key, weight, userdata))
    }

    /** Removes and returns the drawn entity; null once no entity with a positive weight remains. */
    fun nextEntity(): Entity? {
        val total = entities.sumOf { maxOf(it.weight, 0) }
        if (total <= 0) {
            return null
        }
        var point = Random.nextInt(total)
        for (entity in entities) {
            if (entity.weight <= 0) {
                continue
            }
            if (point < entity.weight) {
                entities.remove(entity)
                return entity
            }
            point -= entity.weight
        }
        return null
    }
}
