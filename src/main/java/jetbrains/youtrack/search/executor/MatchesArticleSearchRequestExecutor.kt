/*
 * Tests whether one article matches a search query, with predefinedFieldArticle as the field for
 * entity ids.
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.keyword.predefinedFieldArticle
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder

class MatchesArticleSearchRequestExecutor(article: XdArticle, context: ISearchContext) : MatchesSearchRequestExecutor<XdArticle>(XdArticle, article, context) {

    override val entityIdPredefinedField: IField get() = predefinedFieldArticle

    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): Boolean {
        // A folder context matches only when it is the article's own project.
        return document.project == folder
    }
}
