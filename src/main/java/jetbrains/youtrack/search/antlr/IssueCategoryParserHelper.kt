/*
 * Resolves words for issue searches, using XdIssue as the entity type, the issue ID tree for ID
 * lookups, and predicates that join the caller's predicate with a project-and-category match.
 * Unlike the base default, strict is false here, so tryValues keeps only the first tree key with
 * matches for each field unless a caller passes true.
 */
package jetbrains.youtrack.search.antlr

import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import jetbrains.youtrack.search.predicate.AndPredicate
import jetbrains.youtrack.search.predicate.FilterCategoryPredicate
import jetbrains.youtrack.search.predicate.MatchProjectsAndCategoryPredicate
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import org.antlr.v4.runtime.TokenStream

open class IssueCategoryParserHelper(
    prefixTrees: IPrefixTreesData,
    valuePredicate: IPredicate,
    strict: Boolean = false
) : CategoryParserHelper(prefixTrees, valuePredicate, strict) {
    override val entityType: XdEntityType<*> get() = XdIssue
    /**
     * Looked up from the service locator once, when the helper is constructed.
     */
    override val entityIdTreeKey = ServiceLocator.getBean("issueIdTreeKey") as IssueIdTreeKey

    override fun tryAloneValues(searchContext: SearchQueryContext, tokenStream: TokenStream): MutableList<Any> {
        val word = tokenStream.LT(1).text
        val predicate = createPredicate(
            searchContext.context,
            ISearchContext.Activity.PARSING_QUERY,
            searchContext.projects,
            null,
            valuePredicate
        )

        val foundValues = ArrayList<Any>()
        // Locations are visited in declaration order, and the scan ends at the first one with a
        // negative index.
        for (priority in TreeKeyLocation.values()) {
            if (priority.index < 0) break
            // Within one location, matches from every alone-value tree the context allows are
            // pooled together.
            searchContext.context.filterAloneValueKeys(entityType, prefixTrees.getAloneValueTreeKeys(priority)).forEach { treeKey ->
                val localTreeValues = getValues(
                    treeKey,
                    CharSequenceIterable(word),
                    predicate
                )
                foundValues.addAll(localTreeValues)
            }
            // Later locations are searched only when every earlier one found nothing, so the first
            // location with any match decides the result.
            if (foundValues.isNotEmpty()) {
                break
            }
        }
        return foundValues
    }

    override fun canFilterByLinkAttributes(fields: List<IField>): Boolean {
        return canSearchByLinkAttributes(fields)
    }

    override fun createFieldPredicate(
        context: ISearchContext,
        contextProjects: Collection<XdProject>?
    ): IPredicate {
        // Field lookups pass no context field and copy the context projects into a set, and the
        // project match is joined through AndPredicate with FilterCategoryPredicate.get(false).
        return AndPredicate(
            MatchProjectsAndCategoryPredicate(
                context,
                ISearchContext.Activity.PARSING_QUERY,
                entityType,
                contextProjects?.toSet(),
                null
            ),
            FilterCategoryPredicate.get(false)
        )
    }

    override fun createPredicate(
        context: ISearchContext,
        activity: ISearchContext.Activity,
        contextProjects: Collection<XdProject>?,
        contextField: IField?,
        predicate: IPredicate?
    ): IPredicate {
        // The caller's predicate may be null here, as tryValues, tryEntityId and tryAloneValues
        // all pass valuePredicate through; a given context field is wrapped as a one-element list,
        // otherwise null is passed.
        return AndPredicate(
            predicate,
            MatchProjectsAndCategoryPredicate(
                context,
                activity,
                entityType,
                contextProjects,
                contextField?.let { listOf(it) }
            )
        )
    }
}
