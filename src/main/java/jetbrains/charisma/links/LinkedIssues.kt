/*
 * Exposes the linked-issue lookup as an XdIssue extension, compiled for Java into a class named
 * LinkedIssues.
 */
@file:JvmName("LinkedIssues")
package jetbrains.charisma.links

import jetbrains.charisma.persistent.link.DirectedLink
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.XdQuery

fun XdIssue.getLinkedIssues(link: DirectedLink): XdQuery<XdIssue> = getLinkedIssues(this, link)
