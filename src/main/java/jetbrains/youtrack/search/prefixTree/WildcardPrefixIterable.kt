/*
 * Wraps another prefix iterable so that a step ending in '*' switches lookups from exact matching
 * to prefix matching. The wrapper strips the star before moving the inner iterator and remembers
 * that a wildcard was seen. After that, getValues returns descendant values instead of the node's
 * own values. For example, move("ab*") moves the inner iterator by "ab", and getValues then yields
 * everything stored under "ab".
 */
package jetbrains.youtrack.search.prefixTree

import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator

class WildcardPrefixIterable<T> internal constructor(private val iterable: PrefixIterable<T>) : PrefixIterable<T> {
    companion object {
        val WILD_CARD_ITERABLE: jetbrains.youtrack.parser.api.CharIterable = charIterableFactory.createSingletonCharIterable('*')
    }

    override val nodesCount: Int get() {
        return iterable.nodesCount
    }

    override fun prefixIterator(): PrefixIterator<T> {
        return WildcardIterator()
    }

    internal inner class WildcardIterator : PrefixIterator<T> {
        private val iterator: PrefixIterator<T>
        private var wildcarded = false

        init {
            iterator = iterable.prefixIterator()
        }

        /**
         * Once a wildcard has been seen, each later move first moves the inner iterator by a
         * literal '*' step. The flag is tested before this step's own star is inspected, so it
         * reflects earlier moves only.
         */
        override fun move(step: jetbrains.youtrack.parser.api.CharIterable): Boolean {
            var step = step
            if (wildcarded) {
                iterator.move(WILD_CARD_ITERABLE)
            }
            val i = step.reverseIterator()
            // The reverse iterator yields the last character first. An empty step never sets the
            // flag.
            if (i.hasNext() && i.next() == '*') {
                wildcarded = true
                val s = step.toString()
                // For example, "foo*" becomes "foo".
                step = charIterableFactory.createCharSequenceIterable(s.substring(0, s.length - 1))
            }
            return iterator.move(step)
        }

        override fun getValues(predicate: IPredicate?): Sequence<T> {
            return if (wildcarded) iterator.getDescendantValues(predicate) else iterator.getValues(predicate)
        }

        override fun getDescendantValues(predicate: IPredicate?): Sequence<T> {
            return iterator.getDescendantValues(predicate)
        }
    }
}
