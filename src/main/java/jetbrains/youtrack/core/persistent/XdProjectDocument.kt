package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty

/** An issue or an article: it lives in a project and may be visible to some users and groups only. */
interface XdProjectDocument {
    val entity: Entity
    val project: XdProject
    val idReadable: String
    val permittedUser: XdQuery<XdUser>
    val permittedGroup: XdQuery<XdUserGroup>
    /**
     * A document with both lists empty is seen by everyone who can access its project.
     */
    val isSecured: Boolean get() = permittedUser.isNotEmpty() || permittedGroup.isNotEmpty()
    /** Texts that may mention other documents by their readable id. */
    val mentionTexts: Sequence<String?>

    val allMentionedIssues: XdQuery<XdIssue> get() = mentioned(XdIssue)
    val allMentionedArticles: XdQuery<XdArticle> get() = mentioned(XdArticle)
}

/**
 * Matches readable ids such as ABC-12, or ABC-A-7 for articles. The word boundaries keep it from
 * matching inside a longer word.
 */
private val idPattern = Regex("\\b[A-Za-z][A-Za-z0-9_]*(-A)?-\\d+\\b")

private fun <T> XdProjectDocument.mentioned(type: XdEntityType<T>): XdQuery<T> where T : XdEntity, T : XdProjectDocument {
    // Case-insensitive: both sides are uppercased, so abc-12 mentions ABC-12. Null texts are
    // skipped.
    val ids = mentionTexts.filterNotNull().flatMap { idPattern.findAll(it).map { m -> m.value.uppercase() } }.toSet()
    // Scans every entity of type, so the cost grows with their total number. The document never
    // counts as mentioning itself.
    return type.all().asSequence().filter { it.idReadable.uppercase() in ids && it != this }.asQuery(type)
}
