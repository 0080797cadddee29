/*
 * A Spring component that reports which projects a query positively selects. It parses the query
 * against the given folders with the issue search parser, then runs a filtered-projects executor
 * over the resulting parse tree.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.FilteredProjectsProvider
import jetbrains.charisma.persistent.getIssueSearchParser
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.search.executor.FilteredProjectsSearchRequestExecutor
import jetbrains.youtrack.search.parser.issue.IssuesParseResultImpl
import org.springframework.stereotype.Component

@Component("filteredProjectsProvider")
class FilteredProjectsProviderImpl : FilteredProjectsProvider {
    override fun getPositiveProjects(folders: Iterable<XdIssueFolder>?, query: String, context: ISearchContext): Iterable<XdProject> {
        // The cast throws ClassCastException unless the parser returns an IssuesParseResultImpl.
        val parseResult = getIssueSearchParser().parse(folders, query, context) as IssuesParseResultImpl
        return FilteredProjectsSearchRequestExecutor(context).filter(parseResult.parseTree)
    }
}
