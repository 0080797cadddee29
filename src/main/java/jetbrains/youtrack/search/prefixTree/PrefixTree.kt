/*
 * Stores values under character keys in numbered nodes: the edge from a parent to its child for
 * char c is the long key parentNumber shl 16 or c.code in one persistent map, so a node's children
 * are adjacent and sorted by char. Readers take the current immutable map once and walk it;
 * addValueAndTrace makes missing nodes in a write copy, numbers them from the shared counter and
 * publishes the copy on commit. Removal here drops values from a key's last node and leaves the
 * nodes in place.
 */
package jetbrains.youtrack.search.prefixTree

import java.util.LinkedList

import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.exodus.core.dataStructures.persistent.PersistentLongMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IdentityPrefixCollection
import jetbrains.youtrack.parser.api.PrefixIterator

/**
 * Character trie. Children live in one persistent map keyed by (parent node number, char), so
 * readers walk a snapshot without locks while writers, one at a time, commit a new snapshot.
 */
open class PrefixTree<T> : IdentityPrefixCollection<T> {
    val root = Node(0)

    @Volatile
    private var children = ImmutableChildren()

    // Subclasses skip their derived-data upkeep while this is off.
    @Volatile
    var recalculateAllowed = true

    /**
     * The root is 0 and new nodes take the counter's next number, so this is the last number plus
     * one.
     */
    override val nodesCount: Int get() = children.nodeNumber + 1

    fun immutableChildren(): PersistentLongMap.ImmutableMap<Node> = children.immutableMap

    fun getChildren(node: Node) = node.getChildren(immutableChildren())

    @JvmName("getOwnChildren")
    protected fun Node.getChildren() = getChildren(immutableChildren())

    /**
     * Node n's children fill the keys n shl 16 to (n shl 16) or 0xFFFF, e.g. node 3's child 'a' is
     * 3 * 65536 + 97 = 196705; the first tail entry shows whether any exist, and the Iterable
     * restarts from this same snapshot each time it is iterated.
     */
    protected fun Node.getChildren(map: PersistentLongMap.ImmutableMap<Node>): Iterable<PersistentLongMap.Entry<Node>> {
        val number = nodeNumber.toLong()
        val first = map.tailEntryIterator(number shl 16)
        if (!first.hasNext() || first.next().key shr 16 != number) return EMPTY_CHILDREN
        return Iterable { map.tailEntryIterator(number shl 16).asSequence().takeWhile { it.key shr 16 == number }.iterator() }
    }

    /**
     * The root plus one node per char, all from one snapshot; null as soon as a char has no child.
     */
    fun getTrace(key: CharIterable): List<Node>? {
        val map = immutableChildren()
        val trace = LinkedList<Node>()
        trace.add(root)
        for (c in key) {
            trace.add(map.get(childKey(trace.last, c)) ?: return null)
        }
        return trace
    }

    /**
     * One writer at a time; lookups check the write copy first since nodes made in this call exist
     * only there, and a key whose whole path already exists commits no new map.
     */
    @Synchronized
    fun addValueAndTrace(key: CharIterable, value: T): LinkedList<Node> {
        val trace = LinkedList<Node>()
        trace.add(root)
        var mutable: MutableChildren? = null
        for (c in key) {
            val k = childKey(trace.last, c)
            var child = mutable?.mutableMap?.get(k) ?: immutableChildren().get(k)
            if (child == null) {
                val m = mutable ?: children.beginWrite()
                mutable = m
                child = Node(++m.nodeNumber)
                m.mutableMap.put(k, child)
            }
            trace.add(child)
        }
        trace.last.addValue(value as Any)
        if (mutable != null) {
            children = mutable.commit()
        }
        return trace
    }

    /**
     * An unknown key gives a null trace and removes nothing; emptied nodes stay in the tree.
     */
    @Synchronized
    fun removeValuesAndTrace(key: CharIterable, predicate: IPredicate?): Pair<List<Node>?, Iterable<Any>> {
        val trace = getTrace(key) ?: return null to emptyList()
        return trace to trace.last().removeValues(predicate)
    }

    override fun addValue(key: CharIterable, value: T): Node = addValueAndTrace(key, value).last

    override fun addValue(key: CharSequence, value: T): Node = addValue(charIterableFactory.createCharSequenceIterable(key), value)

    override fun removeValues(key: CharIterable, predicate: IPredicate?): Iterable<Any> = removeValuesAndTrace(key, predicate).second

    override fun prefixIterator(): PrefixIterator<T> = TreeIterator(this)

    fun getDescendantValues(node: Node): Sequence<T> = PrefixTreeSequence(node, this)

    // One mark per (entity, node) pair: the entity's local id in the high half, the node number in
    // the low half.
    protected fun with(entity: Entity, node: Node) = with(entity.id.localId, node)

    /**
     * E.g. entity 5 and node 7 give (5 shl 32) or 7 = 21474836487.
     */
    protected fun with(entityId: Long, node: Node) = (entityId shl 32) or node.nodeNumber.toLong()

    /**
     * Each move reads the snapshot current at that call; once a step leaves the tree, move returns
     * false and both value getters return empty.
     */
    open class TreeIterator<T>(val tree: PrefixTree<T>) : PrefixIterator<T> {
        // Null once a step leaves the tree.
        protected var node: Node? = tree.root

        override fun move(step: CharIterable): Boolean {
            val map = tree.immutableChildren()
            for (c in step) {
                node = map.get(childKey(node ?: return false, c))
            }
            return node != null
        }

        override fun getValues(predicate: IPredicate?): Sequence<T> =
            node?.values?.asSequence()?.preselectValues()?.filterBy(predicate) ?: emptySequence()

        override fun getDescendantValues(predicate: IPredicate?): Sequence<T> =
            node?.let { tree.getDescendantValues(it).preselectValues()?.filterBy(predicate) } ?: emptySequence()

        // Subclasses may narrow values here before the predicate; null means none.
        @Suppress("UNCHECKED_CAST")
        protected open fun Sequence<Any?>.preselectValues(): Sequence<T>? = map { it as T }

        private fun Sequence<T>.filterBy(predicate: IPredicate?) = if (predicate == null) this else filter { predicate.matches(it) }
    }

    companion object {
        private val EMPTY_CHILDREN: Iterable<PersistentLongMap.Entry<Node>> = emptyList()

        fun emptyChildren() = EMPTY_CHILDREN

        private fun childKey(parent: Node, c: Char) = (parent.nodeNumber.toLong() shl 16) or c.code.toLong()
    }
}
