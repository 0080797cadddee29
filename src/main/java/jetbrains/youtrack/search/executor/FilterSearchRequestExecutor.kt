/*
 * Turns a parsed search request into an XdQuery over one entity type by mapping each parser
 * callback to a query operation. Field conditions go through the field's filter for the entity
 * type, and/or become intersect/union, and merge combines the per-field positive and negative
 * groups. While merging, it records the project ids that positive groups require through "project"
 * link conditions, so positiveProjectIds is filled only after merge has run. Subclasses supply the
 * entity-id field, context folder handling and text search.
 */
package jetbrains.youtrack.search.executor

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.SearchParserExecutorListener
import jetbrains.youtrack.search.parser.shouldIgnoreContext
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.union

abstract class FilterSearchRequestExecutor<T : XdEntity>(
        entityType: XdEntityType<out T>,
        context: ISearchContext
) : SearchParserExecutorListener<XdQuery<T>>(context) {

    /**
     * The unchecked cast drops the out-projection so the type can build XdQuery<T> results.
     */
    @Suppress("UNCHECKED_CAST")
    val entityType: XdEntityType<T> = entityType as XdEntityType<T>

    /**
     * Filled only during merge; being a set, a project id required by several groups is kept once.
     */
    private val positiveProjects: MutableSet<EntityId> = HashSetDecorator()

    val positiveProjectIds: Set<EntityId> get() {
        return positiveProjects;
    }

    override fun ignoreContextFolders(searchRequest: SearchParser.SearchRequestContext): Boolean {
        return searchRequest.shouldIgnoreContext(context)
    }

    override fun hasField(field: IField, nodeIsPos: Boolean): XdQuery<T>? {
        return field.getFilter(entityType)?.filterHas(context)
    }

    override fun visitEntityId(ctx: SearchParser.EntityIdContext): XdQuery<T>? {
        // First tries an exact lookup through the entity-id field. When that lookup is empty, it
        // falls back to a text search for the raw token wrapped in quotes, so an id-like term that
        // matches no id is searched as a phrase. The result is appended under the field's
        // searchId, and returning null adds nothing further.
        var nodeIssues: XdQuery<T>? = getValue(entityIdPredefinedField, ctx.entityValue, true)
        if (nodeIssues.isEmpty()) {
            nodeIssues = filterText(true, "\"${ctx.text}\"")
        }
        append(pos, entityIdPredefinedField.searchId, nodeIssues)
        return null
    }

    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): XdQuery<T>? {
        // A null value, or a field with no filter for this entity type, yields null rather than an
        // empty query.
        if (value == null) return null
        return field.getFilter(entityType)?.filter(value, context)
    }

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (Int) -> Unit): XdQuery<T>? {
        // If either bound list is missing, the range condition yields null.
        if (leftValues == null) return null
        if (rightValues == null) return null
        return field.getFilter(entityType)?.filterRange(leftValues, rightValues, context, assertMaxValues)
    }

    override fun and(left: XdQuery<out T>, right: XdQuery<out T>): XdQuery<T> {
        return left intersect right
    }

    override fun or(left: XdQuery<out T>, right: XdQuery<out T>): XdQuery<T> {
        return left union right
    }

    override fun join(left: XdQuery<out T>, right: XdQuery<out T>): XdQuery<T> {
        // Concatenates and then removes duplicates, whereas or uses union.
        return (left + right).distinct()
    }

    override fun merge(pos: Map<String, XdQuery<T>>, neg: Map<String, XdQuery<T>>): XdQuery<T> {
        // Positive groups are intersected in map order, and each negative group is then excluded.
        // When there was no positive group, exclusion starts from all entities, and with no groups
        // at all the result is every entity. Example: pos {project, state} and neg {tag} give
        // project ∩ state minus tag.
        var result: XdQuery<T>? = null;
        for (p in pos.values) {
            considerPositiveProject(p);
            result = if (result != null) result.intersect(p) else p;
        }
        for (n in neg.values) {
            result = result?.exclude(n) ?: entityType.all().exclude(n)
        }
        return result ?: entityType.all()
    }

    private fun considerPositiveProject(p: XdQuery<out T>) {
        // Only iterables that keep their query tree can be inspected; any other query contributes
        // no project ids.
        val iterable = p.entityIterable;
        if (iterable is TreeKeepingEntityIterable) {
            considerPositiveProjectNode(iterable.tree)
        }
    }

    // Collects ids of projects required by "project" link conditions, descending through And nodes
    private fun considerPositiveProjectNode(tree: NodeBase) {
        if (tree is LinkEqual && "project" == tree.name) {
            positiveProjects.add(tree.toId)
        }
        if (tree is And) {
            considerPositiveProjectNode(tree.left)
            considerPositiveProjectNode(tree.right)
        }
    }

    override fun empty(): XdQuery<T> = emptyQuery(entityType)

    override fun defaultResult(): XdQuery<T> = entityType.all()
}
