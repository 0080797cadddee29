/*
 * Fills in each issue's last-commented time from its comments in two passes. The first pass scans
 * every comment that is not removed and records, per issue local id, the latest creation time in a
 * map. The second pass walks all issues in batches of 10000 and writes that value through
 * setLastCommented. The map must be complete before the second pass starts.
 */
package jetbrains.youtrack.search.refactoring

import jetbrains.exodus.core.dataStructures.hash.LongHashMap
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.setLastCommented
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.refactor
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size
import kotlin.math.max

class RefactoringComputeIssueLastCommented: XdRefactoring() {
    override fun apply() {
        val lastComment = LongHashMap<Long>()
        val allComments = XdIssueComment.all()
        val commentsCount = allComments.size()
        // The index i counts only non-removed comments, while commentsCount includes every
        // comment, so the progress log can stop short of the total.
        allComments.asSequence().filter { !it.isRemoved }.forEachIndexed { i, comment ->
            if (i % 10000 == 0) {
                logger.info { "$name: $i of $commentsCount comments processed" }
            }
            // Comments with no linked issue are skipped.
            val issue = comment.entity.getLink("issue")
            if (issue != null) {
                val entityLocalId = issue.id.localId
                // Keeps the maximum creation time: with comments created at 100 and then 250 for
                // the same issue, the stored value becomes 250.
                lastComment.put(entityLocalId, max(lastComment.get(entityLocalId) ?: 0L, comment.created))
            }
        }
        XdIssue.all().processInBatches("%d issues processed", 10000) { issue ->
            issue.refactor {
                // Issues that have no recorded comment get 0.
                setLastCommented(lastComment.get(entityId.localId) ?: 0L)
            }
        }
        markApplied()
    }
}
