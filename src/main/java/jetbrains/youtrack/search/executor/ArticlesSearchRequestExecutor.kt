/*
 * Specializes the query-building search executor for articles. Entity-id lookups use the article
 * predefined field, and a project context folder narrows the search to that project's articles.
 * Free text goes through the text index provider.
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.keyword.predefinedFieldArticle
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.textindex.textSearchProvider
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.exclude

open class ArticlesSearchRequestExecutor(context: ISearchContext) :
    FilterSearchRequestExecutor<XdArticle>(XdArticle, context) {

    override val entityIdPredefinedField: IField get() {
        return predefinedFieldArticle
    }

    /**
     * A folder that is not a project yields null instead of a query.
     */
    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): XdQuery<XdArticle>? {
        return (folder as? XdProject)?.articles
    }

    /**
     * For a negated text term the matches are subtracted from all articles. The result then holds
     * every article the text search did not return.
     */
    override fun filterText(pos: Boolean, query: String): XdQuery<XdArticle> =
        textSearchProvider.search(XdArticle.all(), XdArticle, query).let { if (pos) it else XdArticle.all().exclude(it) }
}
