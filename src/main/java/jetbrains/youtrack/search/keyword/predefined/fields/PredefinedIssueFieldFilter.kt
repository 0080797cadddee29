/*
 * Filters and sorts issues by their identity for a predefined search field. It accepts issue-id
 * values, project matchers and open ranges. A single issue id matches by equality, in memory
 * through `matchesValue` or as a one-issue query through `filter`. `matchesRange` and
 * `getIssueRange` share `getRange`, which reduces two bounds to an optional project and an
 * inclusive number interval.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.keyword.PredefinedFieldFilter
import jetbrains.charisma.keyword.issue.BaseIssueIdFieldValue
import jetbrains.charisma.keyword.issue.EntityIdProjectMatcher
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.le
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.sortedBy

class PredefinedIssueFieldFilter : PredefinedFieldFilter<XdIssue>(XdIssue) {
    override fun acceptsFieldValue(context: ISearchContext, activity: ISearchContext.Activity, projects: Iterable<XdProject>, value: IFieldValue<*>): Boolean {
        return value is BaseIssueIdFieldValue || value is EntityIdProjectMatcher || value is OpenRangeFieldValue
    }

    /**
     * A "has" query never matches for this field: `matchesHas` is false and `filterHas` yields
     * null.
     */
    override fun matchesHas(entity: XdIssue, context: ISearchContext): Boolean {
        return false
    }

    /**
     * Returns null, not false, for value types other than an issue id.
     */
    override fun matchesValue(entity: XdIssue, value: IFieldValue<*>?, context: ISearchContext): Boolean? {
        return if (value is BaseIssueIdFieldValue) {
            value.fieldValue == entity
        } else null
    }

    override fun filterHas(context: ISearchContext): XdQuery<XdIssue>? = null

    override fun filter(value: IFieldValue<*>, context: ISearchContext): XdQuery<XdIssue>? {
        return if (value is BaseIssueIdFieldValue) {
            XdIssue.queryOf(value.fieldValue)
        } else null
    }

    override fun matchesRange(entity: XdIssue, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: ISearchContext): Boolean? {
        val range = getRange(leftBound, rightBound) ?: return null
        // A null project in the range means issues from any project are compared by number alone.
        return (range.first == null || range.first == entity.project) && entity.numberInProject >= range.second && entity.numberInProject <= range.third
    }

    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext): XdQuery<XdIssue>? {
        // Without a project, the number bounds are applied to every issue via `XdIssue.all()`.
        return getRange(leftBound, rightBound)?.let {
            (it.first?.issues ?: XdIssue.all()).query((XdIssue::numberInProject ge it.second) and (XdIssue::numberInProject le it.third))
        }
    }

    override fun isDefaultAscSorting() = false

    /**
     * Example: bounds ABC-5 and ABC-2 give (ABC, 2, 5) after the swap. A non-issue left bound and
     * ABC-7 give (ABC, 0, 7). Bounds in two different projects give null, so neither range method
     * matches.
     */
    private fun getRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>): Triple<XdProject?, Long, Long>? {
        val leftIssue = (leftBound as? BaseIssueIdFieldValue)?.fieldValue
        val rightIssue = (rightBound as? BaseIssueIdFieldValue)?.fieldValue

        val leftProject = leftIssue?.project
        val rightProject = rightIssue?.project

        if (leftProject != null && rightProject != null && leftProject != rightProject) {
            return null
        }

        // A missing bound opens that side: 0 below and Long.MAX_VALUE above. With both bounds
        // missing, the range covers every issue.
        var leftNumber = leftIssue?.numberInProject ?: 0L
        var rightNumber = rightIssue?.numberInProject ?: Long.MAX_VALUE
        if (leftNumber > rightNumber) {
            val tmp = leftNumber
            leftNumber = rightNumber
            rightNumber = tmp
        }

        return Triple(leftProject ?: rightProject, leftNumber, rightNumber)
    }

    /**
     * Sorts by both number in project and project short name, in the same direction.
     */
    override fun doSort(entities: XdQuery<XdIssue>, asc: Boolean): XdQuery<XdIssue> =
            entities
                    .sortedBy(XdIssue::numberInProject, asc)
                    .sortedBy(XdIssue::project, XdProject::shortName, asc)
}
