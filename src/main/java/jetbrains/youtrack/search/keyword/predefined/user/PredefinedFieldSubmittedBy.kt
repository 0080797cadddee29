/*
 * Declares the submitter field for issues, read from XdIssue::creator with no article property and
 * visual filter position -1. Its one override makes the field available only when the logged-in
 * user can read some helpdesk project.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.search.keyword.predefined.UserPredefinedField

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.stereotype.Component

@Component("predefinedFieldSubmittedBy")
open class PredefinedFieldSubmittedBy : UserPredefinedField(
        1803,
        "predefined_fields.submitter",
        visualFilterPosition = -1,
        issueProperty = XdIssue::creator,
        articleProperty = null) {
    // Only available when some helpdesk project is readable by the current user
    override fun isAccessible(contextProjects: Iterable<XdProject>?): Boolean {
        // With a null context the database is queried for every helpdesk project, and the sequence
        // stops at the first readable one; an empty context list yields false.
        return if (contextProjects == null) {
            XdProject.filter { it.type eq XdProjectType.HELPDESK }.asSequence().any {
                it.isAccessible(Operation.READ, loggedInUser)
            }

        } else {
            contextProjects.any { it.type == XdProjectType.HELPDESK && it.isAccessible(Operation.READ, loggedInUser) }
        }
    }
}
