/*
 * Decides what a user may see or change. Project access comes from team membership, or from reader
 * groups for read-only permissions. Issues and articles add per-document visibility on top of
 * project access. Comments add their document's access plus an optional group limit. Tags, saved
 * queries, watch rules and profiles are accessible only to their owner or user, and every other
 * entity type is open to everyone.
 */
package jetbrains.youtrack.core.security

import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssueComment
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUserProfile
import jetbrains.youtrack.persistent.XdWatchRule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

enum class Operation { READ, UPDATE }

/** Project permissions: the READ_* ones belong to the project's reader groups and team, the rest to its team only. */
enum class Permission(val readOnly: Boolean) {
    READ_PROJECT_BASIC(true), READ_ARTICLE_COMMENT(true), UPDATE_ISSUE(false), LINK_ISSUE(false)
}

val loggedInUser: XdUser get() = getLoggedInUser()

fun XdEntity.isAccessible(op: Operation, user: XdUser = loggedInUser): Boolean = security.isAccessible(this, op, user)

/** Who may do what: project permissions and the visibility of documents, comments, personal folders and profiles. */
object security {
    // The team grants every permission; reader groups grant only permissions whose readOnly flag
    // is set. A project with no team relies on its readers alone.
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean =
            project.team?.hasMember(user) == true || permission.readOnly && project.readers.asSequence().any { it.hasMember(user) }

    /** Projects where [user] has [permission]; archived ones only if [includeArchived]. */
    fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Collection<XdProject> =
            XdProject.all().asSequence().filter { (includeArchived || !it.archived) && hasPermission(user, permission, it) }.toList()

    // UPDATE on a project maps to UPDATE_ISSUE, so only team members pass. A comment needs read
    // access for READ, and also authorship for UPDATE.
    fun isAccessible(entity: XdEntity, op: Operation, user: XdUser): Boolean = when (entity) {
        is XdProject -> hasPermission(user, if (op == Operation.READ) Permission.READ_PROJECT_BASIC else Permission.UPDATE_ISSUE, entity)
        is XdProjectDocument -> isAccessible(entity.project, op, user) && isVisible(entity, user)
        is XdComment -> isAccessible(entity, user) && (op == Operation.READ || entity.author == user)
        is XdIssueTag -> entity.owner == user
        is XdSavedQuery -> entity.owner == user
        is XdWatchRule -> entity.owner == user
        is XdUserProfile -> entity.user == user
        else -> true
    }

    // A document that is not secured is visible to anyone who reaches its project; a secured one
    // only to its listed users or to members of its listed groups.
    private fun isVisible(document: XdProjectDocument, user: XdUser) = !document.isSecured ||
            document.permittedUser.contains(user) || document.permittedGroup.asSequence().any { it.hasMember(user) }

    private fun isAccessible(comment: XdComment, user: XdUser): Boolean {
        val document: XdProjectDocument? = when (comment) {
            is XdIssueComment -> comment.issue
            is XdArticleComment -> comment.article
            else -> null
        }
        if (document == null || !isAccessible(document as XdEntity, Operation.READ, user)) return false
        // Article comments also need READ_ARTICLE_COMMENT, which reader groups hold because that
        // permission is read-only.
        if (comment is XdArticleComment && !hasPermission(user, Permission.READ_ARTICLE_COMMENT, document.project)) return false
        // A comment limited to a group stays visible to its author; with no group, it is visible
        // to everyone who passed the checks above.
        return comment.permittedGroup?.hasMember(user) ?: true || comment.author == user
    }
}
