// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.core.dataStructures.persistent

/** A long-keyed sorted map with snapshots: readers keep the root they started with, a writer publishes on endWrite. */
interface PersistentLongMap<V> {
    fun beginRead(): ImmutableMap<V>
    fun beginWrite(): MutableMap<V>
    /** A map starting from the same content whose later writes do not show here. */
    val clone: PersistentLongMap<V>

    interface Entry<V> {
        val key: Long
        val value: V
    }

    interface ImmutableMap<V> : Iterable<Entry<V>> {
        fun get(key: Long): V?
        fun tailEntryIterator(startingKey: Long): Iterator<Entry<V>>
        val isEmpty: Boolean
    }

    interface MutableMap<V> : ImmutableMap<V> {
        fun put(key: Long, value: V)
        fun remove(key: Long): V?
        /** Publishes the writes; false if another writer published first (then nothing changes). */
        fun endWrite(): Boolean
    }
}

/** Persistent balanced (AVL) tree: a write copies only the path to the changed node. */
class PersistentLong23TreeMap<V> private constructor(@Volatile private var root: Node<V>?) : PersistentLongMap<V> {
    constructor() : this(null)

    private class Node<V>(override val key: Long, override val value: V, val left: Node<V>?, val right: Node<V>?) : PersistentLongMap.Entry<V> {
        val height: Int = 1 + maxOf(left.h, right.h)
    }

    override fun beginRead(): PersistentLongMap.ImmutableMap<V> = Snapshot(root)
    override val clone: PersistentLongMap<V> get() = PersistentLong23TreeMap(root)
    override fun beginWrite(): PersistentLongMap.MutableMap<V> = Writer(root)

    private open class Snapshot<V>(var top: Node<V>?) : PersistentLongMap.ImmutableMap<V> {
        override fun get(key: Long): V? {
            var n = top
            while (n != null) n = if (key < n.key) n.left else if (key > n.key) n.right else return n.value
            return null
        }
        override val isEmpty get() = top == null
        override fun iterator() = tailEntryIterator(Long.MIN_VALUE)
        override fun tailEntryIterator(startingKey: Long): Iterator<PersistentLongMap.Entry<V>> = object : Iterator<PersistentLongMap.Entry<V>> {
            val stack = java.util.ArrayDeque<Node<V>>().also { s ->
                var n = top
                while (n != null) n = if (n.key >= startingKey) { s.push(n); n.left } else n.right
            }
            override fun hasNext() = stack.isNotEmpty()
            override fun next(): PersistentLongMap.Entry<V> {
                val n = stack.pop()
                var c = n.right
                while (c != null) { stack.push(c); c = c.left }
                return n
            }
        }
    }

    private inner class Writer(private val base: Node<V>?) : Snapshot<V>(base), PersistentLongMap.MutableMap<V> {
        override fun put(key: Long, value: V) { top = insert(top, key, value) }
        override fun remove(key: Long): V? = get(key).also { if (it != null || containsKey(key)) top = delete(top, key) }
        private fun containsKey(key: Long) = tailEntryIterator(key).let { it.hasNext() && it.next().key == key }
        override fun endWrite(): Boolean = synchronized(this@PersistentLong23TreeMap) {
            if (root !== base) return false
            root = top
            true
        }
    }

    private companion object {
        val <V> Node<V>?.h get() = this?.height ?: 0

        fun <V> node(k: Long, v: V, l: Node<V>?, r: Node<V>?): Node<V> {
            val n = Node(k, v, l, r)
            return when {
                l.h - r.h > 1 -> (if (l!!.left.h >= l.right.h) l else rotL(l)).let { ll -> Node(ll.key, ll.value, ll.left, Node(k, v, ll.right, r)) }
                r.h - l.h > 1 -> (if (r!!.right.h >= r.left.h) r else rotR(r)).let { rr -> Node(rr.key, rr.value, Node(k, v, l, rr.left), rr.right) }
                else -> n
            }
        }
        fun <V> rotL(n: Node<V>): Node<V> = n.right!!.let { r -> Node(r.key, r.value, Node(n.key, n.value, n.left, r.left), r.right) }
        fun <V> rotR(n: Node<V>): Node<V> = n.left!!.let { l -> Node(l.key, l.value, l.left, Node(n.key, n.value, l.right, n.right)) }

        fun <V> insert(n: Node<V>?, k: Long, v: V): Node<V> = when {
            n == null -> Node(k, v, null, null)
            k < n.key -> node(n.key, n.value, insert(n.left, k, v), n.right)
            k > n.key -> node(n.key, n.value, n.left, insert(n.right, k, v))
            else -> Node(k, v, n.left, n.right)
        }

        fun <V> delete(n: Node<V>?, k: Long): Node<V>? = when {
            n == null -> null
            k < n.key -> node(n.key, n.value, delete(n.left, k), n.right)
            k > n.key -> node(n.key, n.value, n.left, delete(n.right, k))
            n.left == null -> n.right
            n.right == null -> n.left
            else -> { var m = n.right!!; while (m.left != null) m = m.left!!; node(m.key, m.value, n.left, delete(n.right, m.key)) }
        }
    }
}
