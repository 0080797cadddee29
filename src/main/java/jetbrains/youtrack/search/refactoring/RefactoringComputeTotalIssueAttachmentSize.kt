/*
 * Sets every issue's total attachment size to the sum of its attachments' sizes, then marks the
 * refactoring applied.
 */
package jetbrains.youtrack.search.refactoring

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.totalAttachmentSize
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.refactoring.refactor
import kotlinx.dnq.query.toList

/**
 * Fills the total attachment size, kept current by IssueAttachmentsListener, for issues stored
 * before it existed.
 */
class RefactoringComputeTotalIssueAttachmentSize : XdRefactoring() {
    override fun apply() {
        // Issues go through processInBatches with size 10000 and a progress message.
        XdIssue.all().processInBatches("%d issues processed", 10000) { issue ->
            issue.refactor {
                // Summed as Long from 0, so an issue without attachments gets 0.
                totalAttachmentSize = attachments.toList().fold(0L) { acc, attach -> acc + attach.size }
            }
        }
        markApplied()
    }
}
