/*
 * A prefix tree whose iterator passes each node's values, or the whole subtree's values, through
 * preselectValues and then filterValidWith with the caller's predicate, so only valid values are
 * returned.
 */
package jetbrains.youtrack.search.prefixTree

import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.ValidatableTreeValue
import jetbrains.youtrack.parser.api.filterValidWith

open class ValidityAwarePrefixTree<T : ValidatableTreeValue> : PrefixTree<T>() {
    override fun prefixIterator(): PrefixIterator<T> = ValidityAwareTreeIterator(this)

    open class ValidityAwareTreeIterator<T : ValidatableTreeValue>(tree: ValidityAwarePrefixTree<T>) :
            PrefixTree.TreeIterator<T>(tree) {
        override fun getValues(predicate: IPredicate?): Sequence<T> {
            // These are only the values stored on the current node.
            return getValues(node, predicate) { n -> n.values.asSequence().preselectValues() }
        }

        // These are the values of every node below the current one, collected by the tree.
        override fun getDescendantValues(predicate: IPredicate?): Sequence<T> {
            return getValues(node, predicate) { n ->
                tree
                        .getDescendantValues(n).preselectValues()
            }
        }

        // A null node means the prefix matched nothing. That, or a getter that returns null, gives
        // an empty sequence.
        private fun getValues(node: Node?, predicate: IPredicate?, getter: (Node) -> Sequence<T>?): Sequence<T> {
            return if (node != null) getter(node)?.filterValidWith(predicate) ?: emptySequence() else emptySequence()
        }
    }
}
