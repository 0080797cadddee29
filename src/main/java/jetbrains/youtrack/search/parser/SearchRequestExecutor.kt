/*
 * Turns a parsed search query tree into a result of the generic type T, leaving field lookups,
 * text search and the set operations and/or to subclasses. filter rejects trees with parse errors,
 * then walks OR expressions, AND expressions and terms recursively, combining their results with
 * union and intersect. For each term, field conditions are collected into the pos and neg maps
 * keyed by field id, merge() is called, and text searches are ANDed onto that. The fields pos,
 * neg, context and me are reassigned at the start of every term, so the append helpers and the
 * abstract hooks called during a term see only that term's state.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.customfields.Localization
import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.HeavyRequestException
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.search.ast.ASTNode
import kotlinx.dnq.toXd

abstract class SearchRequestExecutor<T> {

    /**
     * Maps a field's uniqueId to the OR of every positive condition on that field in the current
     * term; neg does the same for negated conditions. merge() is called right after both are
     * filled and takes no arguments.
     */
    protected lateinit var pos: MutableMap<String, T>
    protected lateinit var neg: MutableMap<String, T>
    protected lateinit var context: IContext
    protected lateinit var me: XdUser

    /**
     * Only a non-empty folder sequence restricts the result; each folder is evaluated against a
     * fresh Context that carries over nothing but currentActivity.
     */
    open fun filter(searchRequest: SearchRequestNode, context: IContext, me: Entity): T {
        if (hasErrors(searchRequest)) {
            return empty()
        }
        val contextFoldersIterable : Iterable<XdIssueFolder>? = context.contextFolders
        if (contextFoldersIterable != null && contextFoldersIterable.firstOrNull() != null) {
            val parentContext = Context()
            parentContext!!.currentActivity = context.currentActivity
            var contextFoldersResult: T? = null
            for (folder : XdIssueFolder in contextFoldersIterable!!) {
                // The first folder's result is taken as is and later ones are ORed in, so three
                // folders A, B, C give or(or(A, B), C).
                contextFoldersResult = if (contextFoldersResult == null) filterContextIssueFolder(folder, parentContext, me)
            else union(contextFoldersResult, filterContextIssueFolder(folder, parentContext, me))
            }
            // If every folder returned null, intersect returns the query result unchanged, because
            // a null operand means "no constraint" here.
            return intersect(filterSearchRequest(searchRequest, context, me), contextFoldersResult)!!
        }
        return filterSearchRequest(searchRequest, context, me)!!
    }

    protected abstract fun filterContextIssueFolder(folder: XdIssueFolder, context: IContext, me: Entity): T?

    private fun filterSearchRequest(searchRequest: SearchRequestNode, context: IContext, me: Entity): T? {
        // first() throws if the body has no child, so a tree that passed hasErrors is expected to
        // always hold one OrExpressionNode.
        return filterOrExpression(searchRequest[body].first() as OrExpressionNode, context, me)
    }

    private fun filterOrExpression(orExpression: OrExpressionNode?, context: IContext, me: Entity): T? {
        if (orExpression == null) {
            return empty()
        }
        // A head H with tail operands T1 and T2 yields or(or(H, T1), T2); null operands are
        // skipped by union rather than making the result null.
        var result = filterAndExpression(orExpression[orHead].first() as AndExpressionNode, context, me)
        for (orOperand: ASTNode? in orExpression[orTail]) {
            val issues = filterAndExpression(orOperand as AndExpressionNode, context, me)
            result = union(result, issues)
        }

        return result
    }

    /**
     * A null operand is skipped by intersect, so it adds no constraint and does not empty the
     * result.
     */
    private fun filterAndExpression(andExpression: AndExpressionNode, context: IContext, me: Entity): T? {
        var result = filterAndOperand(andExpression[andHead].first() as AndOperandNode, context, me)
        for (andOperand : ASTNode? in andExpression[andTail]) {
            val issues = filterAndOperand(andOperand as AndOperandNode, context, me)
            result = intersect(result, issues)
        }
        return result
    }

    /**
     * An operand is either a term or a parenthesised OR expression, which recurses back into
     * filterOrExpression.
     */
    private fun filterAndOperand(operand : AndOperandNode, context: IContext, me: Entity) : T? {
        val term = operand[term].firstOrNull() as TermNode?
        if (term != null) {
            return filterRequestTerm(term, context, me)
        }
        return filterOrExpression(operand[orExpression].first() as OrExpressionNode, context, me)
    }

    private fun filterRequestTerm(term: TermNode, context: IContext, me: Entity): T? {
        // Fresh maps per term, so field conditions never leak between terms; accessOrder false
        // keeps insertion order.
        pos = LinkedHashMap<String, T>(16, 0.75f, false)
        neg = LinkedHashMap<String, T>(16, 0.75f, false)
        this.context = context
        this.me = me.toXd()

        // Order of collection: positive and negative alone values, issue ids, has-fields, field
        // values, then ranges; conditions on the same field key are ORed by append.
        for (termItem in term[item].filter { it[positiveAlone].any() }) {
            appendAloneValueIssues(termItem[positiveAlone][positiveAloneValue].first() as AloneValueNode, true)
        }
        for (termItem in term[item].filter { it[negativeAlone].any() }) {
            appendAloneValueIssues(termItem[negativeAlone][negativeAloneValue].first() as AloneValueNode, false)
        }
        for (issueId in term[item].filter { it[issue].any() }) {
            appendAloneIssueIds(issueId[issue].first() as IssueNode)
        }
        for (hasNode in term[item].filter { it[categorized][hasEnd].any() }) {
            val hasFields = hasNode[categorized][hasEnd][endHead] + hasNode[categorized][hasEnd][endTail]
            for (hasField in hasFields) {
                appendHasFieldIssues(hasField as HasFieldNode)
            }
        }
        for (fieldNode in term[item].filter { it[categorized][valueEnd].any() }) {
            val values = fieldNode[categorized][valueEnd][head] + fieldNode[categorized][valueEnd][tail]
            // Values with a right-hand range end are handled separately by
            // appendCategorizedRangeIssues.
            for (value in values.filter { !it[rangeEnd][rightValue].any() }) {
                appendCategorizedValueIssues(value as CategoryValueNode)
            }
            for (value in values.filter { it[rangeEnd][rightValue].any() }) {
                appendCategorizedRangeIssues(value as CategoryValueNode)
            }
        }

        // Field conditions are combined first; each quoted or negative text item is then ANDed in
        // with its own sign.
        var result = merge()
        for (textSearchNode in term[item].filter { it[quotedText].any() || it[negativeText].any() }) {
            result = and(result, filterText(TextSearchAnalyzer.isPositiveText(textSearchNode), TextSearchAnalyzer.getQuery(textSearchNode)!!))
        }
        // Plain text words are joined with single spaces into one positive query, so words foo and
        // bar become "foo bar".
        val builder = StringBuilder()
        for (textSearchNode in term[item].filter { it[text].any() }) {
            if (builder.isNotEmpty()) {
                builder.append(' ')
            }
            builder.append(TextSearchAnalyzer.getQuery(textSearchNode))
        }
        if (builder.isNotEmpty()) {
            result = and(result, filterText(true, builder.toString()))
        }

        return result
    }

    /**
     * All candidate fields for a bare value are ORed together, and that single combined result is
     * appended under every field id collected in ids.
     */
    private fun appendAloneValueIssues(aloneValueNode: AloneValueNode, pos: Boolean) {
        var issues : T? = null
        var ids : MutableSet<String> = mutableSetOf<String>()
        var filterValuesCount = 0
        for (value: IFieldValue<out Any>? in aloneValueNode.filterValues ?: emptyList()) {
            // Throws once the count reaches MAX_VALUES_HANDLED, so at most 19999 values are
            // processed.
            assertMaxHandledValues(filterValuesCount + 1, aloneValueNode.parent)
            val field = value?.aloneField
            // The quoted flag is set only while getValue runs for this value and is reset right
            // after.
            pushQuotedValueState(aloneValueNode[aloneValue].first() as ValueNode)
            val fieldIssues = field?.let { getValue(it, value, pos) }
            popQuotedValueState()
            issues = union(issues, fieldIssues)
            if (field != null) {
                field.getIdsForFieldValue(value, context)?.let { ids.addAll(it) }
            }
            filterValuesCount++
        }
        // When no field reports ids, nothing is appended even if issues is non-null.
        for (id in ids) {
            append(get(pos), id, issues)
        }
    }

    /**
     * Every value of the left field is ORed and stored under that field's uniqueId in the map
     * chosen by the node's sign.
     */
    private fun appendCategorizedValueIssues(valueNode: CategoryValueNode) {
        var result: T? = null
        val leftField = valueNode[leftValue].first() as CategoryFieldNode
        val field = leftField.field
        val fieldValues = leftField.fieldValues ?: emptyList()
        // Checked before any lookup, so 20000 or more values fail without evaluating any of them.
        assertMaxHandledValues(fieldValues.size, valueNode.parent.parent)
        for (value in fieldValues) {
            pushQuotedValueState(valueNode[leftValue][categoryValue].first() as ValueNode)
            val o = field?.let { getValue(it, value, valueNode.pos) }
            result = union(result, o)
            popQuotedValueState()
        }
        if (field != null) {
            append(this.get(valueNode.pos), field.uniqueId, result)
        }
    }

    private fun appendHasFieldIssues(hasField : HasFieldNode) {
        hasField.field?.let {
            val issues = this.hasField(it, hasField.pos)
            append(this.get(hasField.pos), it.uniqueId, issues)
        }
    }

    /**
     * When both ends name the same field, getRangeValue evaluates the range and reports its value
     * count through the callback, which throws at the limit.
     */
    private fun appendCategorizedRangeIssues(rangeNode : CategoryValueNode) {
        val left = rangeNode[leftValue].first() as CategoryFieldNode
        val right = rangeNode[rangeEnd][rightValue].first() as CategoryFieldNode
        var rangeMatchesNothing = true
        val leftValues = left.fieldValues ?: emptyList()
        val rightValues = right.fieldValues ?: emptyList()
        if (left.field == right.field) {
            var rangeValue = left.field?.let {
                val issues = getRangeValue(it, leftValues, rightValues, rangeNode.pos, { values: Int ->
                    if (values >= MAX_VALUES_HANDLED)
                        throwMaxHandledValuesViolation(rangeNode.parent.parent)
                })
                append(this.get(rangeNode.pos), it.uniqueId, issues)
                issues
            }
            rangeMatchesNothing = rangeValue == null
        }
        // Falls back when the fields differ, the left field is null, or getRangeValue returned
        // null; each end's values are then matched as separate value sets.
        if (rangeMatchesNothing) {
            assertMaxHandledValues(leftValues.size + rightValues.size, rangeNode.parent.parent)
            var issues: T? = null
            left.field?.let {
                for (value: IFieldValue<*>? in leftValues) {
                    pushQuotedValueState(left[categoryValue].first() as ValueNode)
                    issues = union(issues, getValue(it, value, rangeNode.pos))
                    popQuotedValueState()
                }
                append(this.get(rangeNode.pos), it.uniqueId, issues)
            }
            // Reset so the right end's values are not ORed into the left end's result a second
            // time.
            issues = null
            right.field?.let {
                for (value in rightValues) {
                    pushQuotedValueState(right[categoryValue].first() as ValueNode)
                    issues = union(issues, getValue(it, value, rangeNode.pos))
                    popQuotedValueState()
                }
                append(this.get(rangeNode.pos), it.uniqueId, issues)
            }
        }
    }

    /**
     * An issue id matches issues found through the predefined issue field OR a positive text
     * search for the quoted identifier, e.g. identifier ABC gives the query "ABC" in quotes.
     */
    private fun appendAloneIssueIds(node: IssueNode) {
        val field = predefinedFieldIssue
        var nodeIssues = getValue(field, node.issueValue, true)
        val text = filterText(true, "\"" + (node[issueValue].first() as ValueNode).identifier + '\"')
        nodeIssues = nodeIssues?.let { or(it, text) } ?: text
        // Always stored in the positive map, whatever the surrounding sign.
        append(pos, field.uniqueId, nodeIssues)
    }

    /**
     * Null values are ignored; a second value for the same field key is ORed with the first.
     */
    private fun append(map : MutableMap<String, T>, field : String, appendedValue : T?) {
        if (appendedValue != null) {
            val currentValue = map[field]
            map[field] = if (currentValue == null) appendedValue else or(currentValue, appendedValue)
        }
    }

    /**
     * Null acts as identity: union(null, x) is x, union(x, null) is x, union(null, null) is null.
     */
    protected fun union(left: T?, right: T?): T? {
        var result = left
        if (right != null) {
            result = if (left == null) right else or(left, right)
        }
        return result
    }

    /**
     * Same null rule as union, so a missing side leaves the other unchanged rather than emptying
     * it.
     */
    private fun intersect(left: T?, right: T?): T? {
        var result = left
        if (right != null) {
            result = if (left == null) right else and(left, right)
        }
        return result
    }

    private fun get(pos: Boolean) = if (pos) this.pos else this.neg
    
    /**
     * A null error list from getParseErrors counts as no errors.
     */
    protected open fun hasErrors(node: ASTNode): Boolean {
        return getParseErrors(node)?.any() ?: false
    }

    protected abstract fun hasField(field: IField, nodeIsPos: Boolean): T?

    protected abstract fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): T?

    protected abstract fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (Int) -> Unit): T?

    protected abstract fun filterText(pos: Boolean, query: String): T

    protected abstract fun and(left: T, right: T): T

    protected abstract fun or(left: T, right: T): T

    protected abstract fun empty(): T

    protected abstract fun merge(): T
    
    private fun pushQuotedValueState(value : ValueNode) {
        context.quotedValue = value[quotedValue].any()
    }

    private fun popQuotedValueState() {
        context.quotedValue = false
    }

    companion object {

        /**
         * Shared ceiling on the number of field values a single condition may expand to.
         */
        val MAX_VALUES_HANDLED = 20000

        /**
         * Uses >=, so reaching the limit exactly already counts as a violation.
         */
        fun assertMaxHandledValues(handledValues: Int, node: ASTNode?) {
            if (handledValues >= MAX_VALUES_HANDLED) {
                throwMaxHandledValuesViolation(node)
            }
        }

        @Throws(HeavyRequestException::class)
        fun throwMaxHandledValuesViolation(node: ASTNode?) {
            val builder = StringBuilder("")
            RenderingUtil.printItem(node, builder)
            throw HeavyRequestException(LocalizationObject(Localization.slowSearchRequestErrorId, arrayOf<Any>(builder.toString())))
        }
    }
}
