/*
 * Serves as the base for predefined fields whose values are points in time. Their search values
 * can be written as exact date-times, periods, relative dates or open ranges. Subclasses give an
 * issue's timestamp through getValue, and getValues turns it into one grouping period.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.customfields.parser.dateTimeTreeKey
import jetbrains.charisma.customfields.parser.datePeriodTreeKey
import jetbrains.charisma.customfields.parser.openRangeTreeKey
import jetbrains.charisma.customfields.parser.relativeDateTreeKey
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.search.date.DateFieldServiceImpl
import jetbrains.youtrack.search.keyword.predefined.date.DateFieldFilter

abstract class DatePredefinedField(
    ordinal: Int,
    aliasKey: String,
    visualFilterPosition: Int,
    issueFieldFilter: DateFieldFilter<XdIssue>?,
    articleFieldFilter: DateFieldFilter<XdArticle>?
) : PredefinedField(
    ordinal,
    aliasKey,
    arrayOf(dateTimeTreeKey, datePeriodTreeKey, relativeDateTreeKey, openRangeTreeKey), false,
    visualFilterPosition, issueFieldFilter, articleFieldFilter
) {
    companion object {
        const val INSTANT_FIELD_TYPE = "instant"
    }

    /**
     * Every date field reports the same value type, "instant", whatever its subclass.
     */
    override val valueType: String = INSTANT_FIELD_TYPE

    open fun getValue(issue: XdIssue): Long? = null

    /**
     * If getValue returns null, the parent's result is used instead. If there is a timestamp but
     * group is null, DEFAULT_GROUPING chooses the one period in the returned list.
     */
    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>?>? {
        return getValue(issue)?.let {
            listOf((group ?: DateFieldServiceImpl.DEFAULT_GROUPING).period(it))
        } ?: super.getValues(issue, me, group)
    }

}
