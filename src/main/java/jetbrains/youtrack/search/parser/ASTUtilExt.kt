/*
 * Helpers that read facts from a parsed search request tree. Each one walks the tree with a
 * ParseTreeWalker and a RuleContextFilter that gathers nodes of one rule class into a list, then
 * reads values or presence from that list. The project, saved-query and generic collectors share
 * one pattern. They take values from positive single-value nodes, then from attribute filters that
 * carry no minus sign, and keep only values of the wanted field-value type. A null request gives
 * an empty result or false. shouldIgnoreContext builds on the projects collector.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.filter.XdEntityFieldValue
import jetbrains.charisma.persistent.issueFolders.SavedQueryFieldValue
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.RuleContextFilter
import kotlinx.dnq.XdEntity
import org.antlr.v4.runtime.tree.ParseTreeWalker

/**
 * True when the request names a single issue, or when every context folder is a project and the
 * query names at least one project itself. A null folder list makes the second case false, but an
 * empty list passes all and counts as true.
 */
fun SearchParser.SearchRequestContext.shouldIgnoreContext(context: ISearchContext): Boolean {
    return getSingleIssue() != null || ((context.contextFolders?.all { it is XdProject } ?: false) && projects.isNotEmpty())
}

/**
 * Wraps this term in a new request node with no parent and invoking state 0, so the request-level
 * helpers below can run on a lone term.
 */
fun SearchParser.TermContext.toSingleTermSearchRequest() = SearchParser.SearchRequestContext(null, 0).also { it.addChild(this) }

/**
 * Projects are kept in the order they are found: single values first, then attribute filters.
 * Duplicates are kept, so a project named twice appears twice.
 */
val SearchParser.SearchRequestContext?.projects: Iterable<XdProject>
    get() {
        val result = ArrayList<XdProject>()
        if (this == null) return result

        val positiveAlone: MutableList<SearchParser.PositiveSingleValueContext> = ArrayList()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.PositiveSingleValueContext::class.java, positiveAlone, true), this)
        for (positiveValue in positiveAlone) {
            // A node with no value or no alone values adds nothing, and the loop moves on.
            val values = positiveValue.value()?.aloneValues ?: continue
            for (value in values.filterIsInstance<ProjectFieldValue>()){
                result.add(value.fieldValue)
            }
        }

        val positiveAttr: MutableList<SearchParser.ValueAttributeFilterContext> = ArrayList()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.ValueAttributeFilterContext::class.java, positiveAttr, true), this)

        for (attributeFilter in positiveAttr) {
            // Negated filters are skipped, so projects they name never count as positive.
            if (attributeFilter.MINUS() != null) continue
            // Joins the nested value lists into one list; a missing list skips the filter.
            val values = attributeFilter.value().values?.values?.flatten() ?: continue
            for (value in values.filterIsInstance<ProjectFieldValue>()){
                result.add(value.fieldValue)
            }
        }

        return result
    }

/**
 * Collects the term nodes, then takes the TermItem children that each term holds directly.
 */
val SearchParser.SearchRequestContext?.termItems: Iterable<SearchParser.TermItemContext>
    get(){
        if (this == null) return emptyList()
        val terms = mutableListOf<SearchParser.TermContext>()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.TermContext::class.java, terms, true), this)
        return terms.flatMap { it.getRuleContexts(SearchParser.TermItemContext::class.java) }
    }

/**
 * True when the walk finds at least one OR expression node. The filter's third argument is false
 * here, unlike in the collectors.
 */
val SearchParser.SearchRequestContext?.hasOrExpression: Boolean
    get() {
        this ?: return false
        val result = ArrayList<SearchParser.OrExpressionContext>()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.OrExpressionContext::class.java, result, false), this)
        return result.isNotEmpty()
    }

/**
 * Same check as hasOrExpression, applied to AND expression nodes.
 */
val SearchParser.SearchRequestContext?.hasAndExpression: Boolean
    get() {
        this ?: return false
        val result = ArrayList<SearchParser.AndExpressionContext>()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.AndExpressionContext::class.java, result, false), this)
        return result.isNotEmpty()
    }

/**
 * Same walk and skip rules as projects, for saved-query values. The list is filled in full on each
 * access and only then wrapped as a sequence, so the work is not deferred.
 */
val SearchParser.SearchRequestContext?.savedQueries: Sequence<XdSavedQuery>
    get() {
        val result = ArrayList<XdSavedQuery>()
        if (this == null) return result.asSequence()

        val positiveAlone: MutableList<SearchParser.PositiveSingleValueContext> = ArrayList()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.PositiveSingleValueContext::class.java, positiveAlone, true), this)
        for (positiveValue in positiveAlone) {
            val values = positiveValue.value()?.aloneValues ?: continue
            for (value in values.filterIsInstance<SavedQueryFieldValue>()){
                result.add(value.fieldValue)
            }
        }

        val positiveAttr: MutableList<SearchParser.ValueAttributeFilterContext> = ArrayList()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.ValueAttributeFilterContext::class.java, positiveAttr, true), this)

        for (attributeFilter in positiveAttr) {
            if (attributeFilter.MINUS() != null) continue
            val values = attributeFilter.value().values?.values?.flatten() ?: continue
            for (value in values.filterIsInstance<SavedQueryFieldValue>()){
                result.add(value.fieldValue)
            }
        }

        return result.asSequence()
    }

/**
 * Generic form of the two collectors above. V must be reified so that filterIsInstance can test
 * the field-value type at runtime, which requires the function to be inline.
 */
private inline fun <T: XdEntity, reified V : XdEntityFieldValue<T>> SearchParser.SearchRequestContext?.collectPositiveValues(): Iterable<T> {
    val result = ArrayList<T>()
    if (this == null) return result

    val positiveAlone: MutableList<SearchParser.PositiveSingleValueContext> = ArrayList()
    ParseTreeWalker().walk(RuleContextFilter(SearchParser.PositiveSingleValueContext::class.java, positiveAlone, true), this)
    for (positiveValue in positiveAlone) {
        val values = positiveValue.value()?.aloneValues ?: continue
        for (value in values.filterIsInstance<V>()){
            result.add(value.fieldValue)
        }
    }

    val positiveAttr: MutableList<SearchParser.ValueAttributeFilterContext> = ArrayList()
    ParseTreeWalker().walk(RuleContextFilter(SearchParser.ValueAttributeFilterContext::class.java, positiveAttr, true), this)

    for (attributeFilter in positiveAttr) {
        if (attributeFilter.MINUS() != null) continue
        val values = attributeFilter.value().values?.values?.flatten() ?: continue
        for (value in values.filterIsInstance<V>()){
            result.add(value.fieldValue)
        }
    }

    return result
}
