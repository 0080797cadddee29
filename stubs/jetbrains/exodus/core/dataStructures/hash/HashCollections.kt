// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.core.dataStructures.hash

/** Int-keyed map; like the Java original, get gives null for a missing key though typed V (callers test for null). */
class IntHashMap<V> {
    private val map = java.util.HashMap<Int, V>()
    @Suppress("UNCHECKED_CAST")
    operator fun get(key: Int): V = map[key] as V
    fun put(key: Int, value: V): V? = map.put(key, value)
    fun remove(key: Int): V? = map.remove(key)
}

class LongHashMap<V> : java.util.HashMap<Long, V>()

class LinkedHashSet<E>(capacity: Int = 16, loadFactor: Float = 0.75f) : java.util.LinkedHashSet<E>(capacity, loadFactor)

class PackedLongHashSet(source: Collection<Long>?, loadFactor: Float) : java.util.HashSet<Long>(16, loadFactor) {
    init { source?.let { addAll(it) } }
}
