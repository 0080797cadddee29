// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.core.dataStructures.persistent

/** Immutable LIFO stack; iteration goes from the top. */
class PersistentStack<T> private constructor(private val head: T?, private val tail: PersistentStack<T>?, val size: Int) : Iterable<T> {
    val isEmpty: Boolean get() = size == 0
    fun push(value: T): PersistentStack<T> = PersistentStack(value, this, size + 1)
    /** The same elements in the opposite order (so iteration gives the oldest first). */
    fun reverse(): PersistentStack<T> = fold(empty()) { acc, v -> acc.push(v) }

    override fun iterator(): Iterator<T> = object : Iterator<T> {
        var s: PersistentStack<T> = this@PersistentStack
        override fun hasNext() = !s.isEmpty
        @Suppress("UNCHECKED_CAST")
        override fun next(): T = (s.head as T).also { s = s.tail!! }
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T> empty(): PersistentStack<T> = EMPTY_STACK as PersistentStack<T>
        @JvmField
        val EMPTY_STACK: PersistentStack<Any> = PersistentStack(null, null, 0)
    }
}
