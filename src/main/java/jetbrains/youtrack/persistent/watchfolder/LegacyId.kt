package jetbrains.youtrack.persistent.watchfolder

import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

/** Folders were addressed by their name before they had entity ids; both are accepted. */
private fun <T : XdIssueFolder> XdEntityType<T>.findByIdOrName(id: String): T? =
        all().asSequence().firstOrNull { it.xdId == id } ?: all().asSequence().firstOrNull { it.name == id }

fun XdSavedQuery.Companion.findByLegacyId(id: String): XdSavedQuery? = findByIdOrName(id)
fun XdIssueTag.Companion.findByLegacyId(id: String): XdIssueTag? = findByIdOrName(id)
