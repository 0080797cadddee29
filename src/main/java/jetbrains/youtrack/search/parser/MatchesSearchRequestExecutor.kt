/*
 * Decides whether a single issue entity matches a parsed search query. Field terms and ranges are
 * delegated to the field's own matching methods, text terms go to the text index, and saved-search
 * terms are checked by parsing the folder's query and matching the same issue against it. The
 * per-term results are combined with and, or and merge over the positive and negative filter
 * groups.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.textIndexManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue

class MatchesSearchRequestExecutor(private val issue: Entity) : SearchRequestExecutor<Boolean>() {
    override fun hasField(field: IField, nodeIsPos: Boolean) =
            field.matchesHasField(issue, context, me)

    override fun filterContextIssueFolder(folder: Entity, context: IContext, me: Entity): Boolean? =
            parser.parse(null, IssueFolderUtil.getOrderedIssuesProvider(folder)!!.query, context).matchesIssue(issue, context, me)

    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean) =
            field.matchesIssue(issue, value, context, me)

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (values: Int) -> Unit): Boolean? {
        // counts every left/right pair across the whole range
        var values = 0
        // For example, 2 left and 3 right values give 6 checks, with assertMaxValues seeing 1 to
        // 6.
        return (leftValues ?: emptyList()).fold((null as Boolean?), { issues, leftValue ->
            union(issues, (rightValues ?: emptyList()).fold((null as Boolean?), { res: Boolean?, rightValue: IFieldValue<*> ->
                values++
                assertMaxValues(values)
                union(res, field.matchesIssueRange(issue, leftValue, rightValue, context, me))
            }))
        })
    }

    override fun filterText(pos: Boolean, query: String): Boolean =
            pos == textIndexManager.matchesQuery(issue, query)

    override fun and(left: Boolean, right: Boolean) = left && right

    override fun or(left: Boolean, right: Boolean) = left || right

    override fun merge(): Boolean =
            (pos.keys + neg.keys).fold(true, { status, filterGroup ->
                val p = pos[filterGroup] ?: true
                val n = neg[filterGroup] ?: false
                status && p && !n
            })

    override fun empty() = false
}
