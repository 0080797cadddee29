/*
 * Declares the updated-by user field with ordinal 300 and visual filter position 60. It reads
 * XdIssue::updatedBy and XdArticle::updatedBy, so it applies to both issues and articles.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.search.keyword.predefined.UserPredefinedField

import org.springframework.stereotype.Service

@Service("predefinedFieldUpdatedBy")
class PredefinedFieldUpdatedBy : UserPredefinedField(
        ordinal = 300,
        aliasKey = "predefined_field.updated_by",
        visualFilterPosition = 60,
        issueProperty = XdIssue::updatedBy,
        articleProperty = XdArticle::updatedBy
)
