/*
 * Maps a stored article to a typed entity whose project link is required through xdParent. It
 * implements XdProjectDocument, so security checks and mention search treat articles the same way
 * as issues.
 */
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.article.persistent.comments
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdParent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

class XdArticle(entity: Entity) : XdEntity(entity), XdProjectDocument {
    companion object : XdNaturalEntityType<XdArticle>("Article")

    override var project: XdProject by xdParent(XdProject)
    var numberInProject: Long by xdProp()
    var summary: String? by xdProp()
    var content: String? by xdProp()
    var reporter: XdUser? by xdLink(XdUser)
    var updatedBy: XdUser? by xdLink(XdUser)
    var created: Long? by xdProp()
    var updated: Long? by xdProp()
    override val permittedGroup by xdLinks(XdUserGroup)
    override val permittedUser by xdLinks(XdUser)

    /**
     * Adds -A- after the project's short name, so project DOC with number 7 gives DOC-A-7.
     */
    override val idReadable: String get() = "${project.shortName}-A-$numberInProject"
    /**
     * Counts only comments not marked removed.
     */
    val commentsCount: Int get() = comments.asSequence().count { !it.isRemoved }
    /**
     * Unlike commentsCount, this includes the text of removed comments too.
     */
    override val mentionTexts: Sequence<String?> get() = sequenceOf(summary, content) + comments.asSequence().map { it.text }
}
