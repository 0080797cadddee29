/*
 * Turns a parsed search request into a result of type T by walking the ANTLR tree, while
 * subclasses supply the filtering primitives such as getValue, filterText, and, or, merge and
 * empty. `filter` is the entry point: it returns `empty()` on parse errors, and otherwise
 * intersects the tree's result with the union of the context folders. For each term, `visitTerm`
 * resets the shared `pos`/`neg` maps and text state, and child visitors append filters keyed by a
 * lowercased alias or id. `visitTerm` then merges those maps and ANDs in the collected text
 * search. Every filter node checks how many values it handles and throws HeavyRequestException
 * once the count reaches MAX_VALUES_HANDLED.
 */
package jetbrains.youtrack.search.antlr

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.keyword.predefinedFieldHas
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.maintenance.featureFlags.allowNestedLinkFiltersFeatureFlag
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.HeavyRequestException
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.search.SearchBaseVisitor
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.filterCreator.link.LinkTypeField
import jetbrains.youtrack.search.filterCreator.link.LinkedAttributeValue
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.RuleContext

abstract class SearchParserExecutorListener<T>(
    val context: ISearchContext
) : SearchBaseVisitor<T>() {

    companion object {
        /**
         * The limit is inclusive. A node with 19999 values passes, and a count of 20000 or more
         * aborts the search.
         */
        const val MAX_VALUES_HANDLED = 20000

        /**
         * Callers pass a parent or grandparent context, so the error message quotes a wider part
         * of the query than the failing node.
         */
        fun assertMaxHandledValues(handledValues: Int, ctx: RuleContext) {
            if (handledValues >= MAX_VALUES_HANDLED) {
                throwMaxHandledValuesViolation(ctx)
            }
        }

        @Throws(HeavyRequestException::class)
        fun throwMaxHandledValuesViolation(ctx: RuleContext) {
            throw HeavyRequestException(
                LocalizationObject(
                    Localization.slowSearchRequestErrorId,
                    ctx.text
                )
            )
        }
    }

    /**
     * Its searchId is the key under which `visitEntityId` stores its positive filter in `pos`.
     */
    protected abstract val entityIdPredefinedField: IField

    /**
     * Only `visitTerm` assigns these maps, so visiting a filter node outside a term would hit an
     * uninitialized lateinit property.
     */
    protected lateinit var pos: MutableMap<String, T>
    protected lateinit var neg: MutableMap<String, T>
    /**
     * textSearch collects quoted and negative text filters combined with `and`. textSearchWords
     * collects bare words, which `visitTerm` joins into one text filter.
     */
    protected var textSearch: T? = null
    protected var textSearchWords: MutableList<String>? = null

    open fun filter(searchRequest: SearchParser.SearchRequestContext): T {
        // A request with parse errors is never visited and yields `empty()`.
        if (hasErrors(searchRequest)) return empty()

        val contextFolders = context.contextFolders
        // Folders apply only when the list is non-null, its first element is non-null, and the
        // subclass does not opt out.
        if (contextFolders != null && contextFolders.firstOrNull() != null && !ignoreContextFolders(searchRequest))
        {
            // results are restricted to the union of the context folders
            val searchContext = contextFactory.createSearchContext(context.currentUser)
            searchContext.currentActivity = context.currentActivity
            // The folders are folded with `union`. Folders A and B give or(A, B), and a folder
            // that yields null leaves the accumulated result unchanged.
            var result:T? = null
            for (contextFolder in contextFolders) {
                if (result == null) {
                    result = filterContextIssueFolder(contextFolder, searchContext)
                } else result = union(result, filterContextIssueFolder(contextFolder, searchContext))
            }
            // `intersect` returns null only when both sides are null, and in that case the `!!`
            // throws.
            return intersect(searchRequest.accept(this), result)!!
        }
        return searchRequest.accept(this)
    }

    protected abstract fun filterContextIssueFolder(
            folder: XdIssueFolder,
            context: ISearchContext
    ): T?

    protected open fun ignoreContextFolders(searchRequest: SearchParser.SearchRequestContext) = false

    /**
     * The left side is fully reduced to a T before the right side is visited, because each term
     * overwrites the shared `pos`/`neg` state in `visitTerm`.
     */
    override fun visitOrExpression(ctx: SearchParser.OrExpressionContext): T {
        return or(ctx.left.accept(this), ctx.right.accept(this))
    }

    override fun visitAndExpression(ctx: SearchParser.AndExpressionContext): T {
        return and(ctx.left.accept(this), ctx.right.accept(this))
    }

    override fun visitParenExpression(ctx: SearchParser.ParenExpressionContext): T {
        return ctx.expression().accept(this)
    }

    override fun visitTermExpression(ctx: SearchParser.TermExpressionContext): T {
        return ctx.term().accept(this)
    }

    /**
     * An entity id is matched both as a field value and as quoted text. These are combined with
     * `join` (by default `or`), so an issue qualifies by either match.
     */
    override fun visitEntityId(ctx: SearchParser.EntityIdContext): T? {
        val posIssues = getValue(entityIdPredefinedField, ctx.entityValue, true)
        val textFilter = filterText(true, '"'.toString() + ctx.text + '"'.toString())
        // If `join` returns null, only the text filter is kept.
        val value = if (posIssues != null) join(posIssues, textFilter) ?: textFilter else textFilter
        append(pos, entityIdPredefinedField.searchId, value)
        // The result travels through `pos`, not through the return value.
        return null
    }

    /**
     * Each term starts from empty maps and no text, so leftovers from an earlier term cannot leak
     * into this one.
     */
    override fun visitTerm(ctx: SearchParser.TermContext): T {
        pos = LinkedHashMap()
        neg = LinkedHashMap()
        textSearch = null
        textSearchWords = null
        visitChildren(ctx)
        // `merge` receives maps in which every key already holds the OR of all filters appended
        // for it.
        var result = merge(pos, neg)
        if (textSearch != null) {
            result = and(result, textSearch!!)
        }
        if (textSearchWords != null) {
            // For example, the words foo and bar become the single positive text query "foo bar".
            val pureTextString = textSearchWords!!.joinToString(" ")
            result = and(result, filterText(true, pureTextString))
        }
        return result
    }

    override fun visitQuotedText(ctx: SearchParser.QuotedTextContext): T {
        val filterText = filterText(true, ctx.getNormalizedText())
        // New text filters are ANDed with earlier ones, and if `and` returns null the new filter
        // replaces the old one.
        if (textSearch != null) {
            textSearch = (and(filterText, textSearch!!) ?: filterText)
        } else textSearch = filterText
        return filterText
    }

    override fun visitNegativeText(ctx: SearchParser.NegativeTextContext): T {
        // A negative text filter is built with pos=false but accumulates into the same textSearch
        // as positive quoted text.
        val filterText = filterText(false, ctx.quotedText().getNormalizedText())
        if (textSearch != null) {
            textSearch = (and(filterText, textSearch!!) ?: filterText)
        } else textSearch = filterText
        return filterText
    }

    /**
     * Words are only collected here and are turned into a filter once per term in `visitTerm`.
     */
    override fun visitText(ctx: SearchParser.TextContext): T? {
        if (textSearchWords == null) textSearchWords = ArrayList()
        textSearchWords!!.add(ctx.text)
        return null
    }

    override fun visitPositiveSingleValue(ctx: SearchParser.PositiveSingleValueContext): T? {
        val value = ctx.value()
        if (value != null) {
            // The parent context supplies the error text if the value limit is exceeded.
            appendAloneValueIssues(value.aloneValues as List<IFieldValue<*>>, true, ctx.parent)
        }
        return null
    }

    override fun visitNegativeSingleValue(ctx: SearchParser.NegativeSingleValueContext): T? {
        val value = ctx.value()
        if (value != null) {
            appendAloneValueIssues(value.aloneValues as List<IFieldValue<*>>, false, ctx.parent)
        }
        return null
    }

    override fun visitTextAttributeFilter(ctx: SearchParser.TextAttributeFilterContext): T? {
        appendCategorizedFilter(ctx.fieldAlias, ctx.MINUS() == null, ctx.quotedText().values, ctx)
        return null
    }

    /**
     * The union of every value's filter is appended under each collected id, not per value. For
     * example, v1 with ids {a} and v2 with ids {b} give both a and b the filter or(v1, v2). Values
     * whose field is null add neither a filter nor ids.
     */
    private fun appendAloneValueIssues(values: List<IFieldValue<*>>?, isPos: Boolean, parent: RuleContext) {
        var issues: T? = null
        val ids = LinkedHashSet<String>()
        for ((index, value) in (values ?: listOf()).withIndex()) {
            val field = value.aloneField

            // The 1-based count makes the 20000th value trigger the limit.
            assertMaxHandledValues((index + 1), parent)

            val valueIssues = if (field != null) getValue(field, value, isPos) else null
            issues = union(issues, valueIssues)
            val foundIds = field?.getIdsForFieldValue(value, context)
            if (foundIds != null) {
                ids.addAll(foundIds)
            }
        }
        // The LinkedHashSet has already removed duplicate ids, so each id receives the union
        // exactly once.
        ids.forEach { id -> append(get(isPos), id, issues) }
    }

    override fun visitRangeAttributeFilter(ctx: SearchParser.RangeAttributeFilterContext): T? {
        val left = ctx.valueRange().left
        val right = ctx.valueRange().right
        val leftFieldToValues = left.values ?: hashMapOf()
        val rightFieldToValues = right.values ?: hashMapOf()

        // Fields that both endpoints resolve to are handled as true ranges.
        val commonFields = leftFieldToValues.keys.intersect(rightFieldToValues.keys)
        val isPos = ctx.MINUS() == null

        if (commonFields.isNotEmpty()) {
            for (field in commonFields) {
                val leftValues = leftFieldToValues[field] as List<IFieldValue<*>>
                val rightValues = rightFieldToValues[field] as List<IFieldValue<*>>
                // The callback enforces the same inclusive limit, quoting the parent context's
                // text.
                val issue = getRangeValue(
                    field,
                    leftValues,
                    rightValues,
                    isPos
                ) { numValues ->
                    if (numValues >= MAX_VALUES_HANDLED) {
                        throwMaxHandledValuesViolation(ctx.parent)
                    }
                }
                append(get(isPos), ctx.fieldAlias.lowercase(), issue)
            }
        } else if (leftFieldToValues.size <= 1 && rightFieldToValues.size <= 1) {
            // ranges like [m .. 2] and [1 .. m] will have different "left" and "right" fields
            val leftField = leftFieldToValues.keys.firstOrNull()
            val rightField = rightFieldToValues.keys.firstOrNull()

            // With no common field and at most one field per side, each endpoint's values are ORed
            // as plain values under the same alias, and `append` ORs the two sides together. So [m
            // .. 2] yields the OR of both endpoints rather than a bounded range. If either side
            // resolves to two or more fields with no overlap, the node adds nothing.
            val leftValues = leftField?.let { leftFieldToValues[it] } ?: listOf()
            val rightValues = rightField?.let { rightFieldToValues[it] } ?: listOf()
            // Both sides count toward the limit, and the error quotes the grandparent's text.
            assertMaxHandledValues(leftValues.size + rightValues.size, ctx.parent.parent)
            var issue: T? = null
            if (leftField != null) {
                for (value in leftValues) {
                    issue = union(issue, getValue(leftField, value as IFieldValue<*>, isPos))
                }
                append(get(isPos), ctx.fieldAlias.lowercase(), issue)
            }

            // Resetting keeps the left side's filter from being ORed in a second time with the
            // right side.
            issue = null
            if (rightField != null) {
                for (value in rightValues) {
                    issue = union(issue, getValue(rightField, value as IFieldValue<*>, isPos))
                }
                append(get(isPos), ctx.fieldAlias.lowercase(), issue)
            }
        }

        return null
    }

    override fun visitValueAttributeFilter(ctx: SearchParser.ValueAttributeFilterContext): T? {
        // The raw value text is passed as valueName, which overriding `executeFieldValues`
        // implementations can use.
        appendCategorizedFilter(
            ctx.fieldAlias,
            ctx.MINUS() == null,
            ctx.value().values,
            ctx,
            ctx.value().text
        )
        return null
    }

    override fun visitLinkedIssuesFilter(ctx: SearchParser.LinkedIssuesFilterContext): T? {
        // Only link-type fields are kept, and each one maps to the same one-element list that
        // wraps the inner expression.
        val linkFields = ctx.fields.filter { it is LinkTypeField }
        // A missing inner expression means a syntax error, so nothing is appended.
        val innerExpression = ctx.linkedIssuesQuery().expression()
            ?: // syntax error; do nothing
            return null
        val linksFiltersTree = listOf(LinkedAttributeValue(innerExpression))
        val isEnclosedByLinkedAttributeSearch = context.isEnclosedByLinkedAttributeSearch
        // When the feature flag is off, a link filter inside another link filter's query is
        // rejected.
        if (!allowNestedLinkFiltersFeatureFlag.isEnabled) {
            if (isEnclosedByLinkedAttributeSearch) {
                throw HeavyRequestException(
                    LocalizationObject("SearchRequest.inherited_attribute_search")
                )
            }
        }
        // The flag is raised while the inner query is evaluated and then set back to its earlier
        // value, so sibling filters see the outer state.
        context.isEnclosedByLinkedAttributeSearch = true
        appendCategorizedFilter(
            ctx.fieldAlias,
            true,
            linkFields.associateWith { linksFiltersTree },
            ctx
        )
        context.isEnclosedByLinkedAttributeSearch = isEnclosedByLinkedAttributeSearch
        return null
    }

    private fun appendCategorizedFilter(
            fieldAlias: String,
            nodeIsPos: Boolean,
            values: Map<IField, List<Any?>>,
            ctx: ParserRuleContext,
            valueName: String? = null
    ) {
        var result: T? = null
        // The limit counts the values of all fields together.
        assertMaxHandledValues(values.values.fold(0){acc, list -> acc + list.size}, ctx.parent.parent)
        val fieldIds = hashSetOf<String>()
        // When the "has" keyword is present, each value is a field or a node wrapping one, and
        // `hasField` results go under that node's alias or the field's searchId. The other fields
        // are ignored, and result stays null.
        val has = values[predefinedFieldHas]
        if (has != null) {
            for (value in has) {
                val node = value as? BaseFieldNode<*>
                // A value that is neither a BaseFieldNode nor an IField causes a
                // ClassCastException here.
                val category = node?.field ?: value as IField
                val issues = hasField(category, nodeIsPos)
                val name = (node?.alias?.alias ?: category.searchId)
                append(
                    get(nodeIsPos),
                    name.lowercase(),
                    issues
                )
            }
        } else {
            // Otherwise the filters of all fields are ORed under the single alias.
            values.forEach { (field, fieldValues) ->
                fieldIds.add(field.searchId)
                result = union(result, executeFieldValues(field, fieldValues, nodeIsPos, valueName))
            }
        }
        // A null result is skipped by `append`, so in the "has" case this call adds nothing.
        append(get(nodeIsPos), fieldAlias.lowercase(), result)
    }

    protected open fun executeFieldValues(field: IField, fieldValues: List<Any?>, nodeIsPos: Boolean, valueName: String?):T? {
        // Values [a, b] give or(getValue(a), getValue(b)), and an empty list gives null.
        return fieldValues.fold(null as T?) { result, value -> union(result, getValue(field, value as IFieldValue<*>, nodeIsPos)) }
    }

    operator fun get(isPos: Boolean): MutableMap<String, T> = if (isPos) pos else neg

    protected open fun hasErrors(searchRequest: SearchParser.SearchRequestContext): Boolean {
        val parseErrorsVisitor = ParseErrorsVisitor(context)
        // The request counts as broken when ParseErrorsVisitor reports any error.
        return parseErrorsVisitor.visit(searchRequest).isNotEmpty()
    }

    /**
     * Nodes without their own visit method contribute `empty()`.
     */
    override fun defaultResult(): T = empty()

    abstract fun hasField(field: IField, nodeIsPos: Boolean): T?

    abstract fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): T?
    abstract fun filterText(pos: Boolean, query: String): T
    abstract fun getRangeValue(
        field: IField,
        leftValues: List<IFieldValue<*>>?,
        rightValues: List<IFieldValue<*>>?,
        nodeIsPos: Boolean,
        assertMaxValues:(Int) -> Unit
    ): T?

    abstract fun and(left: T, right: T): T
    abstract fun or(left: T, right: T): T
    abstract fun empty(): T
    abstract fun merge(pos: Map<String, T>, neg: Map<String, T>): T
    /**
     * By default `join` is `or`, so an entity-id match and a text match are alternatives.
     */
    open fun join(left: T, right: T) = or(left, right)

    fun append(
        map: MutableMap<String, T>,
        field: String,
        appendedValue: T?
    ) {
        // A null filter is dropped. For a key already present, the old and new filters are ORed,
        // so x then y under "state" becomes or(x, y).
        if (appendedValue != null) {
            val previous = map[field]
            map[field] = if (previous == null) appendedValue else or(previous, appendedValue)
        }
    }

    open fun union(left: T?, right: T?): T? {
        // The identity check avoids building or(x, x), and null acts as "nothing to add".
        if (left === right) return left
        if (right == null) return left
        return if (left == null) {
            right
        } else or(left, right)
    }

    fun intersect(left: T?, right: T?): T? {
        // This follows the same null rules as `union` but uses `and`, so a null side imposes no
        // restriction.
        if (left === right) return left
        if (right == null) return left
        return if (left == null) {
            right
        } else and(left, right)
    }
}
