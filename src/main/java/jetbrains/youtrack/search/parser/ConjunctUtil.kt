package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.search.ast.ASTNode

val CATEGORY_VALUE_MATCHER: (CategoryValueNode, IContext) -> Sequence<String?> = { node, _ ->
    val field = node[leftValue].firstOrNull()?.field
    sequenceOf(field?.uniqueId)
}

val ALONE_VALUE_MATCHER: (AloneValueNode, IContext) -> Sequence<String> = { node, context ->
    node.filterValues?.asSequence()?.flatMap {
        // An alone value without an aloneField throws instead of being silently skipped.
        it?.aloneField?.getIdsForFieldValue(it, context)?.asSequence()
                ?: throw IllegalStateException("Alone field not found")
    } ?: sequenceOf()
}

/**
 * Conjuncts the sub tree with all top leveled `AND` join terms by fixed [values].
 *
 * e.g.
 * Search request `project: {Prj 1} and field: {val 1}, {val 2} and smth ~ (field_fixed: {fixed val}) or Assignee: me' conjugated by `field_fixed: {fixed val 2}'
 * will change into `field_fixed: {fixed val 2} and (project: {Prj 1} and field: {val 1}, {val 2} and smth ~ (field_fixed: {fixed val}) or Assignee: me)'
 * Conjunct feature required to filter search results by value already selected by user.
 *
 * @return conjugated copy of the original request
 * returns `null` if can't conjugate - e.g. [fixed value][values] already exists in another OR join clause: field_fixed: {fixed val 2} and smth ~ (field_fixed: {fixed val 3} or Assignee: me)
 */
fun SearchRequestNode.conjugate(values: Map<IField, Set<IFieldValue<*>>>): SearchRequestNode? {
    this[body].first().conjugateOrExpression(values)?.let {
        return SearchRequestNode.createNode().apply { add(body, it) }
    }
    return null
}

private fun OrExpressionNode.conjugateOrExpression(values: Map<IField, Set<IFieldValue<*>>>): OrExpressionNode? {
    var copy: OrExpressionNode? = null
    // A clause that cannot take the values is dropped from the copy. If every clause is dropped,
    // null is returned, which makes conjugate return null too.
    for (clause in childrenOfType(AndExpressionNode)) {
        val conjuncted = clause.conjugateAndExpression(values)
        if (conjuncted != null) {
            // The first surviving clause becomes orHead and the rest are added as orTail, so the
            // copy keeps the original clause order.
            if (copy == null) {
                copy = OrExpressionNode.createNode()
                copy.add(orHead, conjuncted)
            } else {
                copy.add(orTail, conjuncted)
            }
        }
    }
    return copy
}

private fun AndExpressionNode.conjugateAndExpression(values: Map<IField, Set<IFieldValue<*>>>): AndExpressionNode? {
    // The clause is copied first, so when null is returned for it the original request is never
    // touched.
    val copy = this.copy() as AndExpressionNode
    var termNode: TermNode? = null
    // A lone operand's term is reused in place only when the AND has no tail. Otherwise the values
    // go into a new term appended to the tail, which keeps them outside any existing
    // sub-expression.
    if (!copy[andTail].any()) {
        val operandNode = copy[andHead].firstOrNull()
        termNode = operandNode[term].firstOrNull()
    }
    if (termNode != null) {
        // A multivalue field, or a term holding unintersectable values, gets a separate AND term
        // instead of having its values merged into the existing term.
        if (values.keys.any { it.isMultivalue } || termNode.containsUnIntersectableFieldValues()) {
            termNode = copy.addNew(andTail).addNew(term)
        }
    } else {
        termNode = copy.addNew(andTail).addNew(term)
    }

    return if (termNode.conjunctForTerm(values)) copy else null
}

private fun TermNode.containsUnIntersectableFieldValues(): Boolean {
    return descendantsOfType(AloneValueNode).any { node ->
        node.filterValues?.any { it?.isUnintersectable() == true } ?: false
    } || descendantsOfType(CategoryFieldNode).any { node ->
        node.fieldValues?.any { it?.isUnintersectable() == true } ?: false
    }
}

private fun TermNode.conjunctForTerm(values: Map<IField, Set<IFieldValue<*>>>): Boolean {
    values.keys.forEach { field ->
        if (!conjunct(field, values[field]!!)) return false
    }
    return true
}

private fun TermNode.conjunct(field: IField, filterFieldsCollection: Collection<IFieldValue<*>>): Boolean {
    val existingCategories = this[item][categorized]
            .filter { it[categorizedHead].firstOrNull()?.fields?.contains(field) ?: false }
            .toList()
            .asSequence()
    val filterFields = filterFieldsCollection.asSequence()

    val posList = ArrayList<ASTNode>().apply {
        addAll(existingCategories.flatMap { it.getValueNodes(field, true) })
        addAll(getPositiveAloneValueNodes(field))
        getIssueNodes(field)?.let { addAll(it) }
    }
    val pos = posList.asSequence()
    val negList = ArrayList<ASTNode>().also {
        it.addAll(existingCategories.flatMap { category -> category.getValueNodes(field, false) })
        it.addAll(getNegativeAloneValueNodes(field))
    }
    val neg = negList.asSequence()
    when {
        posList.isEmpty() && negList.isEmpty() -> {
            addNodes(field, existingCategories, filterFields)
            return true
        }
        posList.isEmpty() -> {
            // ensures that NOT(filter) AND NOT(value1) is not detached from search request calculated by values
            val addValues = filterFieldsCollection.minus(neg.asFields(field))
            if (addValues.isEmpty()) return false
            addNodes(field, existingCategories, addValues.asSequence())
        }
        else -> {
            //corner case - all positive values in filter must stay
            //e.g. (#FilterFixedValue or term: {values one} #AddValues (value two or Assignee: me)) for Filter: #FilterFixedValue OR term: {values two}
            //searchRequest to filter must be: #FilterFixedValue or term: {values two} term: {values one} #AddValues (value two or Assignee: me)
            val keepValues = pos.asFields(field)
                    .toList()
                    .intersect(filterFieldsCollection)
                    .minus(neg.asFields(field))
            // None of the term's positive values survive the intersection with the fixed values,
            // so this clause cannot match the filter.
            if (keepValues.isEmpty()) {
                return false
            }
            // Only kept values that are not already present as positive nodes are added, so no
            // value is written twice.
            val newValues = keepValues.minus(pos.asFields(field))
            if (newValues.isNotEmpty()) {
                addNodes(field, existingCategories, newValues.asSequence())
            }
            //exclude unreachable nodes
            pos.filter {
                val asF = it.asFields(field)
                asF == null || (keepValues.intersect(asF.toList())).isEmpty()
            }.detach()
        }
    }
    // Negations of this field are removed after the positive handling, because the fixed values
    // now decide the field.
    neg.detach()
    // Removing value nodes can leave a category with no values, and those empty categories are
    // deleted too.
    existingCategories
            .filter { !it.getCategoryValues().iterator().hasNext() }
            .detach()
    return true
}

private fun TermNode.addNodes(field: IField, existingCategories: Sequence<CategorizedNode>, newValues: Sequence<IFieldValue<*>?>) {
    // New values are appended to the last existing category for the field. A new category is
    // created only when none exists.
    val node = existingCategories.lastOrNull() ?: addCategorized(field, null)

    newValues.forEach { newValue ->
        newValue?.let { value ->
            value.name?.let { name ->
                node.addValue(name, value.rangeEndName, true)
            }
        }
    }
}

private fun CategorizedNode.getValueNodes(field: IField, pos: Boolean): Sequence<CategoryValueNode> =
        getCategoryValues()
                .filter { it.pos == pos && !it[rangeEnd][rightValue].any() }
                .where(field, CATEGORY_VALUE_MATCHER)

private fun TermNode.getIssueNodes(field: IField): Sequence<IssueNode>? =
        if (predefinedFieldIssue == field) this[item][issue] else null

private fun TermNode.getPositiveAloneValueNodes(field: IField): Sequence<AloneValueNode> =
        this[item][positiveAlone][positiveAloneValue].where(field, ALONE_VALUE_MATCHER)

private fun TermNode.getNegativeAloneValueNodes(field: IField): Sequence<AloneValueNode> =
        this[item][negativeAlone][negativeAloneValue].where(field, ALONE_VALUE_MATCHER)

// keeps only the nodes whose values all belong to the given field
private fun <T> Sequence<T>.where(field: IField, getFieldIds: (T, IContext) -> Sequence<String?>): Sequence<T> {
    val fieldId = field.uniqueId
    val context = Context()
    return filter {
        var theOnlyId: String? = null
        var mismatch = false
        for (valueFieldId in getFieldIds(it, context)) {
            if (theOnlyId == null) {
                theOnlyId = valueFieldId
                continue
            }
            // A later id differing from the first marks the node as spanning several fields, so it
            // is rejected even if one of its ids matches.
            if (theOnlyId != valueFieldId) {
                mismatch = true
                break
            }
        }

        // A node matches only if every id it yields is the same and equals the field's id. A node
        // that yields no ids leaves theOnlyId null and matches only when the field's own uniqueId
        // is null.
        !mismatch && theOnlyId == fieldId
    }
}

private fun Sequence<ASTNode>.asFields(field: IField) = flatMap {
    it.asFields(field) ?: sequenceOf()
}

private fun ASTNode.asFields(field: IField) = when (this) {
    is CategoryValueNode -> this[leftValue].firstOrNull<CategoryFieldNode>().let {
        it?.fieldValues.takeIf { _ ->
            it?.field == field
        }
    }
    is AloneValueNode -> filterValues
    is IssueNode -> listOf(issueValue)
    else -> emptyList()
}?.asSequence()

private fun <T : ASTNode> Sequence<T>.detach() {
    // The nodes are collected into a list before any deletion, so removing nodes from the tree
    // cannot disturb the lazy sequence that found them.
    toList().forEach { node ->
        when (node) {
            is CategoryValueNode -> node.delete()
            is AloneValueNode -> node.parent?.parent?.delete()
            is IssueNode -> node.parent?.delete()
            is CategorizedNode -> node.parent?.delete()
        }
    }
}
