package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdParent
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

/**
 * Lets code in this package name the issue comment type without importing it.
 */
typealias XdIssueComment = jetbrains.youtrack.persistent.XdIssueComment

/** A place issues are listed from: a project, a saved search or a tag. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueFolder>("IssueFolder")

    var name: String by xdProp()
    /** Idents of the folder's manually ordered issues, comma separated; null when it has no own order. */
    var customOrder: String? by xdProp()
    /**
     * An empty string still counts as a custom order.
     */
    val hasCustomOrder: Boolean get() = customOrder != null
}

class XdProjectType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdProjectType>("ProjectType") {
        val HELPDESK by enumValue("HELPDESK")
    }
}

/**
 * A project is also an issue folder, so it can serve as a context folder.
 */
class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project")

    var shortName: String by xdProp()
    var archived: Boolean by xdProp()
    var timeTrackingEnabled: Boolean by xdProp()
    var type: XdProjectType? by xdLink(XdProjectType)
    var organization: XdOrganization? by xdLink(XdOrganization)
    /** Members may read, update and link the project's issues. */
    var team: XdUserGroup? by xdLink(XdUserGroup)
    /** Groups that may read the project. */
    val readers by xdLinks(XdUserGroup)

    /**
     * Builds a new query on each access.
     */
    val issues: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::project eq this)
    val articles: XdQuery<XdArticle> get() = XdArticle.query(XdArticle::project eq this)
}

class XdIssue(entity: Entity) : XdEntity(entity), XdProjectDocument {
    companion object : XdNaturalEntityType<XdIssue>("Issue")

    /**
     * A required link: idReadable and the access checks read it, and reading it throws when it is
     * unset.
     */
    override var project: XdProject by xdParent(XdProject)
    var numberInProject: Long by xdProp()
    var summary: String? by xdProp()
    var description: String? by xdProp()
    var reporter: XdUser? by xdLink(XdUser)
    var creator: XdUser? by xdLink(XdUser)
    var updatedBy: XdUser? by xdLink(XdUser)
    var created: Long by xdProp()
    var updated: Long by xdProp()
    var resolved: Long? by xdProp()
    var votes: Int by xdProp()
    var isDraft: Boolean by xdProp()
    /** A draft that the current transaction reports (true on the state before the change). */
    val becomesReported: Boolean get() = isDraft && hasChanges(XdIssue::isDraft)
    override val permittedGroup by xdLinks(XdUserGroup)
    override val permittedUser by xdLinks(XdUser)
    /** Users in copy of a helpdesk ticket. */
    val ticketCC by xdLinks(XdUser)
    /** Time tracking, in minutes. */
    var estimation: Long? by xdProp()
    var spentTime: Long? by xdProp()

    /**
     * Project DEMO with number 12 gives DEMO-12. The id follows the project's current short name.
     */
    override val idReadable: String get() = "${project.shortName}-$numberInProject"
    /**
     * Removed comments are not counted.
     */
    val liveCommentsCount: Int get() = comments.asSequence().count { !it.isRemoved }
    override val mentionTexts: Sequence<String?> get() = sequenceOf(summary, description) + comments.asSequence().map { it.text }
}
