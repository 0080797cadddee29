package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.query.asSequence

object IssueFolders {
    /** The project with this entity id or short name (case aside), if the logged-in user may read it. */
    fun findReadableProject(idOrShortName: String): XdProject? = XdProject.all().asSequence()
            .firstOrNull { it.xdId == idOrShortName || it.shortName.equals(idOrShortName, true) }
            ?.takeIf { security.isAccessible(it, Operation.READ, loggedInUser) }
}
