/*
 * Registers a Spring bean for a search field that is queried by issue ID or article ID and matches
 * both issues and articles. Each entity type gets its own MentionsFieldFilter, built on the
 * XdIssue or XdArticle companion, with ordinal 3000 and its alias key.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.charisma.keyword.article.ArticleIdTreeKey
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component("predefinedFieldMentions")
open class PredefinedFieldMentions(
    @Autowired issueIdTreeKey: IssueIdTreeKey,
        @Autowired articleIdTreeKey: ArticleIdTreeKey
) : PredefinedField(3000, "predefined_field.mentions", arrayOf(issueIdTreeKey, articleIdTreeKey),
    issueFieldFilter = MentionsFieldFilter(XdIssue.Companion),
    articleFieldFilter = MentionsFieldFilter(XdArticle.Companion))
