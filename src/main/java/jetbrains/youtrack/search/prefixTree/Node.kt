package jetbrains.youtrack.search.prefixTree

import jetbrains.charisma.main.isNotEmpty
import jetbrains.exodus.core.dataStructures.persistent.PersistentStack
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreeNode

class Node(val nodeNumber: Int) : IPrefixTreeNode {
    // values are pushed on top, so the stack holds them in reverse insertion order
    private var nodeValues: PersistentStack<Any> = PersistentStack.EMPTY_STACK

    /**
     * Reversing the stack gives values in insertion order, oldest first.
     */
    val values: Iterable<Any> get() = nodeValues.reverse()

    fun addValue(value: Any) {
        nodeValues = nodeValues.push(value)
    }

    fun hasValues() = !nodeValues.isEmpty

    fun removeValues(predicate: IPredicate?): Iterable<Any> {
        if (predicate == null) {
            // Null predicate removes everything, returned oldest first.
            return nodeValues.reverse().also { nodeValues = PersistentStack.EMPTY_STACK }
        }
        val removed = ArrayList<Any>()
        var newValues: PersistentStack<Any> = PersistentStack.EMPTY_STACK
        // values yields oldest first, so pushing keeps survivors in the same reversed order as
        // before.
        for (value in values) {
            if (predicate.matches(value)) {
                removed.add(value)
            } else {
                newValues = newValues.push(value)
            }
        }
        // With no match the old stack is kept as is, so nothing is rebuilt.
        if (removed.isNotEmpty()) {
            nodeValues = newValues
        }
        return removed
    }

    fun appendToString(builder: StringBuilder) {
        builder.also {
            builder.append('[').append(values.joinToString(", ")).append(']')
        }
    }
}
