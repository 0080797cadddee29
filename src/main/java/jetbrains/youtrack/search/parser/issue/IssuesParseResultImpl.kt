/*
 * Wraps one parsed issue search query and answers questions about it by building a fresh request
 * executor over the shared parse tree for each answer: matching issues, whether one issue matches,
 * projects with inaccessible fields, and the unresolved-setting check. Some answers run in an
 * effective context that may be narrowed to the projects the query itself filters on. Sort
 * properties come from explicit sort clauses in the tree or, if there are none, from saved-query
 * and tag folders the query refers to, with each saved query parsed anew. The relevance and
 * looks-like checks combine those sort rules with text search in the query and its saved queries.
 */
package jetbrains.youtrack.search.parser.issue

import jetbrains.charisma.keyword.predefinedFieldSavedQuery
import jetbrains.charisma.keyword.predefinedFieldSimilarTo
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldUpdated
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.search.FieldSort
import jetbrains.charisma.parser.search.IssueFolderFieldValue
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.HeavyRequestException
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IssuesParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.context.SearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.RuleContextFilter
import jetbrains.youtrack.search.executor.FilteredProjectsSearchRequestExecutor
import jetbrains.youtrack.search.executor.IgnoreUnresolvedSettingRequestExecutor
import jetbrains.youtrack.search.executor.IssuesSearchRequestExecutor
import jetbrains.youtrack.search.executor.MatchesIssueSearchRequestExecutor
import jetbrains.youtrack.search.executor.ProjectsWithNotAccessibleFieldsRequestExecutor
import jetbrains.youtrack.search.parser.AbstractParseResult
import jetbrains.youtrack.search.parser.CustomOrderSort
import jetbrains.youtrack.search.parser.TextSearchAnalyzer
import jetbrains.youtrack.search.parser.savedQueries
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.charisma.service.userProfileService

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.isNotEmpty

import mu.KLogging

import org.antlr.v4.runtime.tree.ParseTreeWalker

class IssuesParseResultImpl(inputQuery: String, parseTree: SearchParser.SearchRequestContext, context: ISearchContext) : AbstractParseResult<XdIssue>(inputQuery, parseTree, context, XdIssue), IssuesParseResult {

    companion object : KLogging()

    /**
     * Computed once, on first use, and shared by getEffectiveContext and
     * issuesAndPositiveProjects, so the project filter pass runs at most once per instance.
     */
    private val filteredProjects by lazy { FilteredProjectsSearchRequestExecutor(context).filter(parseTree) }

    /**
     * Each read builds a new executor over the caller's context, never the narrowed one, so every
     * access filters again.
     */
    override val documents: XdQuery<XdIssue>
        get() = IssuesSearchRequestExecutor(context).filter(parseTree)

    // Narrows the context to the filtered projects when there are only a few and the context has no projects of its own
    private fun getEffectiveContext(): ISearchContext {
        val projects = filteredProjects
        // Example: a query naming 3 projects in a context with no projects gets a new context
        // limited to those 3. With 5 projects, or none, or a context that already lists projects,
        // the original context is kept.
        return if (!projects.isNotEmpty() || projects.size > 4 || !context.projects.isNullOrEmpty()) {
            context
        } else {
            (contextFactory.createSearchContext(context.currentUser) as SearchContext).apply {
                contextFolders = context.contextFolders
                this.projects = projects
            }
        }
    }

    override val issuesAndPositiveProjects: Pair<XdQuery<XdIssue>, Set<EntityId>>
        get() {
            // The filtered projects go to the executor only when there are some, otherwise null.
            val executor = IssuesSearchRequestExecutor(getEffectiveContext(), if (filteredProjects.isNotEmpty()) filteredProjects else null)
            val issues = executor.filter(parseTree)
            // The positive projects are merged with the caller's context, not the effective one.
            return issues to extractPositiveProjectsWithContext(executor, context)
        }

    /**
     * Merge rule: if the executor found none, the context's ids are returned. If the context is
     * null or has none, the executor's set is returned. Otherwise their union goes into a new
     * HashSet, so neither source is changed. Example: {A} and {B} give {A, B}.
     */
    private fun extractPositiveProjectsWithContext(executor: IssuesSearchRequestExecutor, context: ISearchContext?): Set<EntityId> =
            executor.positiveProjectIds
                    .let { result ->
                        context?.positiveProjectIds?.let { ids ->
                            if (result.isEmpty()) {
                                ids
                            } else {
                                if (!ids.isEmpty()) {
                                    val queryResult = HashSet(result)
                                    queryResult.addAll(ids)
                                    queryResult
                                } else {
                                    result
                                }
                            }
                        } ?: result
                    }

    override fun matchesDocument(document: XdIssue): Boolean {
        return try {
            MatchesIssueSearchRequestExecutor(document, context).filter(parseTree)
        } catch (e: HeavyRequestException) {
            false
        }
    }

    override fun getLooksLikeSearch(field: IField): XdQuery<XdIssue> =
            TextSearchAnalyzer.getLooksLikeSearch(parseTree, field).asQuery(XdIssue)

    override val privateProjects: Collection<XdProject>
        get() = ProjectsWithNotAccessibleFieldsRequestExecutor(getEffectiveContext()).filter(parseTree)

    override fun isLooksLikeSearch(folder: XdIssueFolder?): Boolean {
        val field = predefinedFieldSimilarTo
        // Looks-like ordering needs no explicit sort, including the folder's, and no OR. It also
        // needs similar-to terms in this query, or the saved queries to call for it.
        return !hasExplicitSort(folder, true) && !hasOrExpression() &&
                (getLooksLikeSearch(field).isNotEmpty() || shouldBeSortedByLooksLike(field, folder, savedQueries))
    }

    override fun isRelevanceSearch(folder: XdIssueFolder?): Boolean {
        // Any text-search term in this query is enough; otherwise the saved queries and the folder
        // decide.
        return getTextSearch(null).any() || canBeSortedByRelevance(folder, savedQueries)
    }

    override fun isTextSortedByRelevance(): Boolean = userProfileService.getIssuesListUserProfile(context.currentUser).isSortTextByRelevance

    /**
     * Uses a fresh context for the current user, so the caller's projects and folders do not
     * affect the result.
     */
    override fun shouldIgnoreUnresolvedSetting(): Boolean = IgnoreUnresolvedSettingRequestExecutor(contextFactory.createSearchContext(context.currentUser)).filter(parseTree)

    override val savedQueries: Iterable<XdIssueFolder>
        get() = parseTree.savedQueries.asIterable()

    /**
     * The folder's sorts come first and are marked read-only, then the query's own. The shared
     * visited set means a saved query reached both ways is expanded once. The implicit sort by
     * updated is added when the list holds no FieldSort, even if it already holds custom-order
     * sorts.
     */
    override fun getSortProperties(folder: XdIssueFolder?, addImplicit: Boolean): Iterable<SortProperty<XdIssue>> {
        val sortProperties = mutableListOf<SortProperty<XdIssue>>()
        val visited = hashSetOf<XdIssueFolder>()
        folder?.let { appendSortProperties(folder, true, sortProperties, visited) }
        appendSortProperties(false, sortProperties, visited)
        if (addImplicit && sortProperties.filterIsInstance<FieldSort<XdIssue>>().isEmpty())
            sortProperties.add(FieldSort(entityType, predefinedFieldUpdated, null))

        return sortProperties
    }

    private fun appendSortProperties(folder: XdIssueFolder?, readOnly: Boolean, sortProperties: MutableList<SortProperty<XdIssue>>, visited: MutableSet<XdIssueFolder>) {
        // Removed folders are skipped, and a folder whose custom order is already listed is not
        // expanded twice.
        if (folder == null || folder.isRemoved || sortProperties.any { it is CustomOrderSort && it.folder == folder }) {
            return
        }
        if (folder.hasCustomOrder) {
            sortProperties.add(CustomOrderSort(folder))
        }
        if (folder is XdSavedQuery) {
            // visited guards against saved queries that refer to each other
            if (!visited.contains(folder)) {
                visited.add(folder)
                (issueSearchParser.parse(null, folder.query ?: "",
                        contextFactory.createSearchContext(context.currentUser))
                        as IssuesParseResultImpl).appendSortProperties(readOnly, sortProperties, visited)
            }
        }
    }

    protected fun appendSortProperties(readOnly: Boolean, sortProperties: MutableList<SortProperty<XdIssue>>, visited: MutableSet<XdIssueFolder>) {
        val sortPairs = ArrayList<SearchParser.SortFieldContext>()
        ParseTreeWalker().walk(RuleContextFilter(SearchParser.SortFieldContext::class.java, sortPairs, true), parseTree)
        // An explicit sort in this query takes precedence, and referenced saved queries and tags
        // are only consulted when there is none.
        if (sortPairs.isEmpty()) {
            val innerWatchFolderLikeValue = mutableSetOf<IFieldValue<*>>()
            collectSearchedValues(predefinedFieldSavedQuery, innerWatchFolderLikeValue)
            collectSearchedValues(predefinedFieldTag, innerWatchFolderLikeValue)
            innerWatchFolderLikeValue.forEach { filterValue ->
                if (filterValue is IssueFolderFieldValue) {
                    appendSortProperties(filterValue.folder, readOnly, sortProperties, visited)
                }
            }
        } else {
            sortProperties.addAll(getExplicitSortProperties(sortPairs, readOnly))
        }
    }

    /**
     * The folder is checked after the query's saved queries. Tags and other non-saved-query
     * folders are skipped.
     */
    private fun canBeSortedByRelevance(folder: XdIssueFolder?, savedQueries: Iterable<XdIssueFolder>): Boolean {
        val queries = mutableListOf<XdIssueFolder?>()
        queries.addAll(savedQueries)
        if (folder is XdSavedQuery) {
            queries.add(folder)
        }

        queries.forEach { savedQuery ->
            if (savedQuery is XdSavedQuery) {
                val parseResult = issueSearchParser.parse(null, savedQuery.query,
                        contextFactory.createSearchContext(context.currentUser))
                // An OR or an explicit sort in the saved query rules out relevance ordering.
                if (parseResult.hasOrExpression() || parseResult.hasExplicitSort(null, true)) {
                    // Checks stop at the first saved query that decides. One that forbids
                    // relevance returns false even if a later one has text search.
                    return false
                }
                if (parseResult.getTextSearch(null).any()) {
                    return true
                }
            }
        }
        // No saved query had a text-search term.
        return false
    }
}
