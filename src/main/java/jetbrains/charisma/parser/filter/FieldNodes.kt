/*
 * Puts search fields and values into the shared prefix trees and reads them back. BaseFieldNode is
 * the category-tree value stored for one word of a field alias, and it builds that alias's
 * completion suggestion. PrefixTreeInstaller adds and removes values under a key through the
 * global prefixTrees. Its splitWords helper yields every word start of an alias, so a field can be
 * found by any of its words. findKeyWord walks a tree to an exact name and picks the value that
 * wraps a given object.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.ValidatableTreeValue
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import jetbrains.youtrack.search.keyword.PrefixTrees

/** The value stored in the category tree under each word of a field alias. */
open class BaseFieldNode<F : BaseField>(val field: F, val alias: FieldAlias, val matchingStart: Int = 0) : Suggestable, ValidatableTreeValue {
    /**
     * Only the entry stored under the alias's first word is primary; entries stored under later
     * words have a nonzero matchingStart.
     */
    override val isPrimary: Boolean get() = matchingStart == 0

    /**
     * By default only the alias decides, and the context projects are ignored.
     */
    open fun shouldSuggest(contextProjects: Iterable<XdProject>?): Boolean = alias.shouldSuggest

    override fun isValid() = true

    /**
     * The highlight begins at matchingStart, the offset of the matched word within the alias. For
     * "subtask of" matched by "of", the highlight is 8..10.
     */
    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? =
        if (!shouldSuggest(context.projects)) null
        else Suggestion(alias.alias, field.presentation, completionStart, completionEnd, matchingStart, matchingStart + matching.length, SuggestionType.FIELD)

    override fun toString() = alias.alias
}

interface ReadableFieldNode {
    val field: IField
    val alias: FieldAlias
    fun isReadAccessibleInProjects(contextProjects: Iterable<XdProject>?): Boolean
}

/** Adds and removes the values of one prefix tree (ignored until the trees are initialised). */
abstract class PrefixTreeInstaller<N, V>(val treeKey: PrefixCollectionKey<*, *>) {
    abstract fun install()

    /**
     * The key is cast unchecked so that any value can be stored; the caller must pass a value of
     * the tree's kind.
     */
    fun add(treeKey: PrefixCollectionKey<*, *>, key: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        trees().putPrefix(treeKey as PrefixCollectionKey<Any?, *>, chars(key), value)
    }

    fun remove(treeKey: PrefixCollectionKey<*, *>, key: String, predicate: (V) -> Boolean) {
        @Suppress("UNCHECKED_CAST")
        remove(treeKey, key, IPredicate { predicate(it as V) })
    }

    fun remove(treeKey: PrefixCollectionKey<*, *>, key: String, predicate: IPredicate) = trees().removePrefixes(treeKey, chars(key), predicate)

    /**
     * The JvmName keeps this from clashing on the JVM with the overload above, which has the same
     * parameter types. A null predicate is passed straight to removePrefixes.
     */
    @JvmName("removeAll")
    fun <T> remove(treeKey: PrefixCollectionKey<*, *>, key: String, predicate: IPredicate?) = trees().removePrefixes(treeKey, chars(key), predicate)

    /**
     * The global trees are cast to the concrete PrefixTrees, whose putPrefix and removePrefixes
     * add and remove use.
     */
    private fun trees() = prefixTrees as PrefixTrees
    private fun chars(key: String): CharIterable = CharSequenceIterable(key)

    companion object {
        /** The text from each word start to its end, with the word's offset: "subtask of" gives ("subtask of", 0), ("of", 8). */
        fun splitWords(text: String, start: Int): Iterable<Pair<String, Int>> =
            Regex("\\S+").findAll(text).map { text.substring(it.range.first) to start + it.range.first }.toList()
    }
}

/**
 * Runs under a read of the trees. If the full name is not a path, the result is null. Otherwise it
 * is the first value at that exact node, not its descendants, that has the requested class and
 * whose fieldValue equals value.
 */
fun <V> findKeyWord(prefixTrees: IPrefixTrees, clazz: Class<V>, name: String, treeKey: PrefixIterableKey<*>, value: Any): V? =
    prefixTrees.read { data ->
        val it = data.getTree(treeKey).prefixIterator()
        if (!it.move(CharSequenceIterable(name))) null
        else it.getValues(null).filterIsInstance(clazz).firstOrNull { v -> (v as? IFieldValue<*>)?.fieldValue == value }
    }
