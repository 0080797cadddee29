/*
 * Tests whether one issue matches a search query, with predefinedFieldIssue as the field for
 * entity ids. Folder context is checked by running the folder's own query.
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.charisma.persistent.sortOrder.hierarchyRootsOrderProvider
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder

class MatchesIssueSearchRequestExecutor(issue: XdIssue, context: ISearchContext) : MatchesSearchRequestExecutor<XdIssue>(XdIssue, issue, context) {

    override val entityIdPredefinedField: IField get() {
        return predefinedFieldIssue
    }

    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): Boolean {
        // The query of the folder's ordered-issues provider is parsed with the same context and
        // the issue must match it. The !! throws if the folder has no provider.
        return with(issueSearchParser.parse(null, hierarchyRootsOrderProvider.getOrderedIssuesProvider(folder)!!.query, context)) {
            matchesDocument(document)
        }
    }
}
