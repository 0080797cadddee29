/*
 * Lazily walks a prefix tree below a given node, depth first, and yields the values stored on each
 * node it reaches. A node's values come before the values of its descendants. A stack of child
 * iterators, one per level, replaces recursion, so each call to next does only the work needed to
 * reach the next value. Subclasses can prune the walk with the two hooks, which are consulted for
 * every node the walk reaches. A concurrent modification of the tree does not throw; it ends the
 * sequence.
 */
package jetbrains.youtrack.search.prefixTree

import java.util.ArrayDeque
import java.util.Collections
import java.util.ConcurrentModificationException

import jetbrains.exodus.core.dataStructures.persistent.PersistentLongMap

open class PrefixTreeSequence<T>(private val subTreeRoot: Node, private val tree: PrefixTree<T>) : Sequence<T> {

    override fun iterator(): Iterator<T> {
        return LazyPrefixTreeIterator(subTreeRoot, tree)
    }

    // Hook for subclasses: whether the children of the node are visited
    protected open fun shouldAdvance(node: Node) = true

    // Hook for subclasses: whether the values of the node are yielded
    protected open fun shouldCheckValues(node: Node) = true

    private enum class States {
        UNKNOWN_NEXT, HAS_NEXT, NO_NEXT
    }

    /**
     * hasNext computes the next element and caches it, so repeated hasNext calls do not skip
     * values; next hands the cached element out and resets the state so the following hasNext
     * computes again.
     */
    private inner class LazyPrefixTreeIterator(subTreeRoot: Node, private val tree: PrefixTree<T>) : Iterator<T> {
        private val stack = ArrayDeque<Iterator<Node>>()
        private var currentValues: Iterator<T> = Collections.emptyIterator()
        private var nextElement: T? = null
        private var state: States? = States.UNKNOWN_NEXT

        init {
            // The root is wrapped in a one-element iterator so it is handled exactly like any
            // child.
            stack.push(listOf(subTreeRoot).iterator())
        }

        override fun hasNext(): Boolean {
            return when (state) {
                States.UNKNOWN_NEXT -> advanceSafe()
                States.HAS_NEXT -> true
                States.NO_NEXT -> false
                else -> false
            }
        }

        override fun next(): T {
            if (hasNext()) {
                state = States.UNKNOWN_NEXT
                // advance stored nextElement just before it set HAS_NEXT.
                return nextElement!!
            }
            throw NoSuchElementException()
        }

        // A concurrent modification of the tree ends the iteration
        private fun advanceSafe(): Boolean {
            return try {
                advance()
            } catch (e: ConcurrentModificationException) {
                false
            }
        }

        private fun advance(): Boolean {
            val values = currentValues
            // The current node's remaining values are drained before the walk resumes, which keeps
            // a node's values ahead of its descendants.
            if (values.hasNext()) {
                nextElement = values.next()
                state = States.HAS_NEXT
                return true
            }
            while (!stack.isEmpty()) {
                val it = stack.peek()
                if (!it.hasNext()) {
                    stack.pop()
                    continue
                }
                val currentNode = it.next()
                if (shouldAdvance(currentNode)) {
                    val children = tree.getChildren(currentNode)
                    // This is an identity check against the shared empty instance; it avoids
                    // pushing an iterator that would only be popped again.
                    if (children !== PrefixTree.emptyChildren()) {
                        stack.push(NodeIterator(children.iterator()))
                    }
                }
                if (currentNode.hasValues() && shouldCheckValues(currentNode)) {
                    currentValues = currentNode.values.iterator() as Iterator<T>
                    // next is called without a hasNext check, so hasValues must mean at least one
                    // value.
                    nextElement = currentValues.next()
                    state = States.HAS_NEXT
                    return true
                }
            }
            // The stack is exhausted, so later hasNext calls return false without walking again.
            state = States.NO_NEXT
            return false
        }

    }

    private class NodeIterator(val it: Iterator<PersistentLongMap.Entry<Node>>) : Iterator<Node> {
        override fun hasNext(): Boolean = it.hasNext()

        override fun next(): Node = it.next().value

    }
}
