/*
 * Does the issue-side counterpart of single-user filtering: one XdIssue property holding an
 * optional user becomes equality, group-membership, presence and name-ordered queries.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.complex.user.parser.filterOptimized
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.search.keyword.predefined.user.SingleUserPredefinedFieldFilter
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.getDBName

class IssueSingleUserPredefinedFieldFilter(property: KProperty1<XdIssue, XdUser?>) : SingleUserPredefinedFieldFilter<XdIssue>(
    XdIssue, property
) {
    /**
     * A UserFieldValue compares the property to that user. A GroupFieldValue uses filterOptimized
     * keyed by the property's database name. Any other value returns null, leaving it unfiltered
     * here.
     */
    override fun filter(value: IFieldValue<*>, context: ISearchContext): XdQuery<XdIssue>? =
        when (value) {
            is UserFieldValue -> XdIssue.query(property eq value.fieldValue)
            is GroupFieldValue -> XdIssue.filterOptimized(value.fieldValue, property.getDBName())
            else -> null
        }

    /**
     * Orders issues by the fullName of the user the property points to, and asc sets the
     * direction.
     */
    override fun doSort(entities: XdQuery<XdIssue>, asc: Boolean): XdQuery<XdIssue> {
        return entities.sortedBy(XdIssue::class, property, XdUser::class, XdUser::fullName, asc)
    }

    /**
     * Matches issues whose property is not null, meaning any user is assigned.
     */
    override fun filterHas(context: ISearchContext): XdQuery<XdIssue>? =
        XdIssue.query(property ne null)
}
