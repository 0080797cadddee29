/*
 * Answers whether a document mentions a user, issue or article, and which entities of a type
 * mention something. isMentioned decides for one pair of entities. getMentionedInDocuments applies
 * it as the condition over a whole entity type.
 */
package jetbrains.charisma.parser.mention

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter

/** Who or what a document's texts mention: "@login" for users, readable ids for documents. */
object MentionsProviderContainer {
    fun isMentioned(entity: XdEntity, mentioned: XdEntity): Boolean {
        // An entity that is not a project document mentions nothing.
        val document = entity as? XdProjectDocument ?: return false
        // A user matches "@" plus the exact login, case-sensitive, after the text start or a
        // non-word character and before a word boundary: "hi @bob." matches bob, while "a@bob" and
        // "@bobby" do not. Issues and articles are checked against the document's mention sets,
        // and any other type gives false.
        return when (mentioned) {
            is XdUser -> Regex("(^|\\W)@" + Regex.escape(mentioned.login) + "\\b").let { r -> document.mentionTexts.any { it != null && r.containsMatchIn(it) } }
            is XdIssue -> mentioned in document.allMentionedIssues
            is XdArticle -> mentioned in document.allMentionedArticles
            else -> false
        }
    }

    /**
     * Uses isMentioned as the filter condition over all entities of entityType.
     */
    fun <T : XdEntity> getMentionedInDocuments(entityType: XdEntityType<T>, mentioned: XdEntity): XdQuery<T>? =
        entityType.filter { isMentioned(it, mentioned) }
}

/**
 * Top-level handle to the same singleton object.
 */
val mentionsProviderContainer = MentionsProviderContainer
