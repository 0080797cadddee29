package jetbrains.charisma.links

import jetbrains.charisma.persistent.link.DirectedLink
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.exodus.query.LinkNotNull
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query

/** A search field bound to one role of an issue link type. */
interface ILinkTypeField {
    /**
     * The role this field searches by; queries built from it match every association name the
     * cache gives for that role.
     */
    val link: DirectedLink
}

/** Issues linked from [issue] in the role [link]. */
fun getLinkedIssues(issue: XdIssue, link: DirectedLink): XdQuery<XdIssue> =
        linkAssociationsCache.getAssociationsSet(link).flatMap { issue.entity.getLinks(it) }.distinct().asQuery(XdIssue)

/** Issues with at least one link in the role [link]. */
fun whereHasLinks(issues: XdQuery<XdIssue>, link: DirectedLink): XdQuery<XdIssue> =
        issues.query(linkAssociationsCache.getAssociationsSet(link).map<String, NodeBase> { LinkNotNull(it) }.reduce { a, b -> a or b })

/** Issues with any link. */
fun XdQuery<XdIssue>.whereHasLinks(): XdQuery<XdIssue> {
    val names = allLinkNames()
    // reduce throws on an empty list, so with no link types the result is the empty query rather
    // than an exception.
    return if (names.isEmpty()) emptyQuery(XdIssue) else query(names.map<String, NodeBase> { LinkNotNull(it) }.reduce { a, b -> a or b })
}

/** Issues linked to this one in any role. */
fun XdIssue.getAllLinkedIssues(): XdQuery<XdIssue> = allLinkNames().flatMap { entity.getLinks(it) }.distinct().asQuery(XdIssue)

/**
 * One id per prototype and per direction the cache reports, so a two-way prototype adds two names.
 */
private fun allLinkNames(): List<String> = XdIssueLinkPrototype.all().asSequence()
        .flatMap { p -> linkAssociationsCache.directions(p).map { DirectedLink(p, it).id } }.toList()
