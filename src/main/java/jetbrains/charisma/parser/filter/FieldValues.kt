/*
 * Defines the values that search terms resolve to and the read-only iterables that find them.
 * BaseFieldValue and its entity subclasses carry an object, its display names and the logic for
 * suggesting it. EntityIdPrefixIterable and EntityNamePrefixIterable answer a prefix walk by
 * querying the store at every step rather than holding nodes. CompositePrefixIterable merges
 * several such walks. Each iterator keeps the lowercased text typed so far across move calls, and
 * getValues and getDescendantValues read that state.
 */
package jetbrains.charisma.parser.filter

import jetbrains.charisma.keyword.issue.EntityIdProjectMatcher
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.ValidatableTreeValue
import jetbrains.youtrack.parser.api.filterWith
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/** A synthetic value with no backing entity. */
interface AbstractFieldValue<T> : IFieldValue<T> {
    /**
     * The value is the name itself, cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    override val fieldValue: T get() = name as T
}

/** A value held in a prefix tree; [ordinal] orders equal names. */
open class BaseFieldValue<T>(private val value: T?, val ordinal: Int = 0) : IFieldValue<T>, ValidatableTreeValue {
    /**
     * The cast is unchecked, so a null value passes through, and name then reads "null".
     */
    @Suppress("UNCHECKED_CAST")
    override val fieldValue: T get() = value as T
    override val name: String? get() = fieldValue.toString()
    open val longName: String? get() = null
    override val aloneField: IField? get() = null

    /**
     * Only a removed entity is invalid; non-entity values are always valid.
     */
    override fun isValid() = (fieldValue as? XdEntity)?.isRemoved != true

    override fun getSuggestion(context: LocalContext, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        val option = name ?: return null
        if (!shouldSuggest()) return null
        // The highlight starts where matching occurs in the name, ignoring case, or at 0 if it
        // does not occur. Example: "Bob Smith" with "smi" highlights 4..7.
        val start = option.indexOf(matching, ignoreCase = true).coerceAtLeast(0)
        // The description falls back from longName to the alone field's presentation to an empty
        // string.
        return Suggestion(option, longName ?: aloneField?.presentation ?: "", completionStart, completionEnd, start, start + matching.length, SuggestionType.CATEGORY_VALUE)
    }

    /**
     * Values are equal only when they have the same concrete class and equal fieldValue; names and
     * ordinal are ignored, in line with hashCode.
     */
    override fun equals(other: Any?) = other != null && other.javaClass == javaClass && (other as BaseFieldValue<*>).fieldValue == fieldValue
    override fun hashCode() = fieldValue.hashCode()
    override fun toString() = name ?: ""
}

/**
 * Names are given explicitly here and override the base's toString-derived name.
 */
open class EntityFieldValue<T>(entity: T, name: String?, longName: String?, shouldSuggest: Boolean, ordinal: Int = 0) :
    BaseFieldValue<T>(entity, ordinal) {
    constructor(entity: T, name: String?, longName: String?, ordinal: Int) : this(entity, name, longName, true, ordinal)

    private val suggestable = shouldSuggest
    override val name: String? = name
    override val longName: String? = longName
    override fun shouldSuggest() = suggestable
    override fun getDisplayName(filterGroup: IField?, user: XdUser): String? = name
    protected fun getCommandField(field: IField?): IField? = field ?: aloneField
}

/**
 * Entity values of this kind are always suggestable.
 */
open class XdEntityFieldValue<T : XdEntity>(entity: T, name: String?, longName: String?) : EntityFieldValue<T>(entity, name, longName, true)

/** A value usable only with predefined fields: the field hands filtering back to it. */
interface PredefinedFieldValue {
    /**
     * A value implementing this is consulted on whether it fits a predefined field before that
     * field uses its filter and match methods.
     */
    fun acceptsPredefinedField(context: IContext, activity: IContext.Activity?, projects: Iterable<XdProject>?, field: IField): Boolean
    fun filter(filterGroup: IField, context: IContext, me: XdUser): XdQuery<XdIssue>?
    fun matchesIssue(it: XdIssue, filterGroup: IField, context: IContext, me: XdUser): Boolean?
    fun getHeavyRequestMessage(filterGroup: IField): String?
}

/**
 * The tag's current name is captured at construction, and the value stands alone as the predefined
 * tag field.
 */
class TagFieldValue(tag: XdIssueTag) : XdEntityFieldValue<XdIssueTag>(tag, tag.name, null) {
    override val aloneField: IField? get() = predefinedFieldTag

    companion object {
        /**
         * Walks the tag tree under the key bean "tagTreeKey" to the tag's exact name and returns
         * the value wrapping this very tag, or null.
         */
        fun findKeyWord(prefixTrees: IPrefixTrees, tag: XdIssueTag): TagFieldValue? =
            findKeyWord(prefixTrees, TagFieldValue::class.java, tag.name, ServiceLocator.getBean("tagTreeKey"), tag)
    }
}

/**
 * The localized word is both the stored object and the display name.
 */
class UntaggedFieldValue(name: String) : EntityFieldValue<String>(name, name, null, true) {
    override val aloneField: IField? get() = predefinedFieldTag
}

/** Resolves typed ids ("ABC-12", "ABC-A-3") of documents without storing them in a tree. */
open class EntityIdPrefixIterable<T>(private val type: XdEntityType<T>, private val toValue: (T) -> IFieldValue<*>) : PrefixIterable<Any>
        where T : XdEntity, T : XdProjectDocument {
    /**
     * Reports no stored nodes, because its values are computed from the store.
     */
    override val nodesCount: Int get() = 0

    override fun prefixIterator(): PrefixIterator<Any> = object : PrefixIterator<Any> {
        // Text typed so far, lowercased. It only grows with each move, so one iterator serves
        // exactly one walk.
        private val typed = StringBuilder()

        override fun move(step: CharIterable): Boolean {
            step.forEach { typed.append(it.lowercaseChar()) }
            // Before any dash, every step is accepted. After a dash, the walk goes on only while
            // some id starts with the text, or the text is a project short name plus a dash.
            // Example: "abc-1" passes if ABC-12 exists.
            return typed.indexOf('-') < 0 || matching().any() || projectMatcher() != null
        }

        // Scans every entity of the type on each call.
        private fun matching() = type.all().asSequence().filter { it.idReadable.startsWith(typed, ignoreCase = true) }

        // Applies only when the text ends in a dash: it finds the project whose short name equals
        // the text before the dash, ignoring case, so "abc-" finds project ABC.
        private fun projectMatcher() = if (!typed.endsWith("-")) null else
            XdProject.all().asSequence().firstOrNull { it.shortName.equals(typed.dropLast(1).toString(), ignoreCase = true) }
                ?.let { EntityIdProjectMatcher(it) }

        // An id that has the typed prefix and the same length equals the text ignoring case. Those
        // ids, plus the project matcher when there is one, are the exact values; with no dash,
        // there are none.
        override fun getValues(predicate: IPredicate?): Sequence<Any> = if (typed.indexOf('-') < 0) emptySequence() else
            (matching().filter { it.idReadable.length == typed.length }.map(toValue) + listOfNotNull(projectMatcher())).filterWith(predicate)

        // Every entity whose id starts with the typed text counts as a descendant.
        override fun getDescendantValues(predicate: IPredicate?): Sequence<Any> =
            if (typed.indexOf('-') < 0) emptySequence() else matching().map(toValue).filterWith(predicate)
    }
}

/** Values of entities found by their names, read from the store when walked (so always current). */
open class EntityNamePrefixIterable<E : XdEntity>(private val type: XdEntityType<E>, private val names: (E) -> Iterable<String>,
                                                  private val toValue: (E) -> Any, private val visible: (E) -> Boolean = { true }) : PrefixIterable<Any> {
    override val nodesCount: Int get() = 0

    override fun prefixIterator(): PrefixIterator<Any> = object : PrefixIterator<Any> {
        private val typed = StringBuilder()

        // The visibility filter is applied afresh on every walk step.
        private fun all() = type.all().asSequence().filter(visible)

        // Keys are every word suffix of each name, lowercased: "Dev Team" gives "dev team" and
        // "team", so "te" reaches it.
        private fun keys(e: E) = names(e).flatMap { n -> PrefixTreeInstaller.splitWords(n, 0).map { it.first.lowercase() } }

        override fun move(step: CharIterable): Boolean {
            step.forEach { typed.append(it.lowercaseChar()) }
            return all().any { e -> keys(e).any { it.startsWith(typed) } }
        }

        // Exact values compare whole names ignoring case, not word suffixes, so "team" alone does
        // not yield "Dev Team" here.
        override fun getValues(predicate: IPredicate?): Sequence<Any> =
            all().filter { e -> names(e).any { it.equals(typed.toString(), ignoreCase = true) } }.map(toValue).filterWith(predicate)

        override fun getDescendantValues(predicate: IPredicate?): Sequence<Any> =
            all().filter { e -> keys(e).any { it.startsWith(typed) } }.map(toValue).filterWith(predicate)
    }
}

/** Several read-only trees walked as one. */
class CompositePrefixIterable(private vararg val parts: PrefixIterable<Any>) : PrefixIterable<Any> {
    /**
     * Sums the parts' counts, so store-backed parts add 0.
     */
    override val nodesCount: Int get() = parts.sumOf { it.nodesCount }

    override fun prefixIterator(): PrefixIterator<Any> = object : PrefixIterator<Any> {
        // Holds the part iterators that still match. Each move drops those that fail, and a
        // dropped part is never tried again.
        private var live = parts.map { it.prefixIterator() }

        override fun move(step: CharIterable): Boolean {
            live = live.filter { it.move(step) }
            return live.isNotEmpty()
        }

        // Values come in part order, so the first part's values precede the later ones.
        override fun getValues(predicate: IPredicate?) = live.asSequence().flatMap { it.getValues(predicate) }
        override fun getDescendantValues(predicate: IPredicate?) = live.asSequence().flatMap { it.getDescendantValues(predicate) }
    }
}
