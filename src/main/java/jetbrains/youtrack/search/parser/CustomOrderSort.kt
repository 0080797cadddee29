/*
 * Sorts issues by the stored custom order of a folder. It asks the hierarchy roots order provider
 * for that folder's ordered-issues provider, applies the custom order to the query's entities, and
 * wraps the result back as a query.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.persistent.sortOrder.OrderedIssuesProvider
import jetbrains.charisma.persistent.sortOrder.getHierarchyRootsOrderProvider
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

class CustomOrderSort(val folder: XdIssueFolder?) : SortProperty<XdIssue> {
    override fun sort(issues: XdQuery<XdIssue>, context: ISearchContext): XdQuery<XdIssue> {
        val provider = getHierarchyRootsOrderProvider().getOrderedIssuesProvider(folder) as OrderedIssuesProvider<*>
        return provider.applyCustomOrder(
                issues.entityIterable,
                if (folder == context.contextFolders?.firstOrNull()) {
                    context.orderedEntitiesListener
                } else {
                    null
                }
        ).asQuery(XdIssue)
    }
}
