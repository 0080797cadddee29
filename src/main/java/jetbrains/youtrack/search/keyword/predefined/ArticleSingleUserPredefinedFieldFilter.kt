/*
 * Builds article queries for a field that holds at most one user. It passes the given XdArticle
 * property to the shared single-user base filter, then overrides how that property is matched,
 * tested for presence and sorted.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.complex.user.parser.filterOptimized
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.search.keyword.predefined.user.SingleUserPredefinedFieldFilter
import kotlin.reflect.KProperty1
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.util.getDBName

class ArticleSingleUserPredefinedFieldFilter(property: KProperty1<XdArticle, XdUser?>) : SingleUserPredefinedFieldFilter<XdArticle>(
    XdArticle, property
) {
    /**
     * Sorts through the referenced user's fullName, so articles are ordered by the person's name
     * rather than by the user entity.
     */
    override fun doSort(entities: XdQuery<XdArticle>, asc: Boolean): XdQuery<XdArticle> {
        return entities.sortedBy(XdArticle::class, property, XdUser::class, XdUser::fullName, asc)
    }

    /**
     * A user value matches by equality, and a group value goes to filterOptimized using the
     * property's database name. Any other kind of value returns null, so this filter does not
     * handle it.
     */
    override fun filter(value: IFieldValue<*>, context: ISearchContext): XdQuery<XdArticle>? =
        when (value) {
            is UserFieldValue -> XdArticle.query(property eq value.fieldValue)
            is GroupFieldValue -> XdArticle.filterOptimized(value.fieldValue, property.getDBName())
            else -> null
        }

    /**
     * Presence test: any article whose property points to some user matches.
     */
    override fun filterHas(context: ISearchContext): XdQuery<XdArticle>? =
        XdArticle.query(property ne null)
}
