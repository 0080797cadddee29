package jetbrains.youtrack.search.refactoring

import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.TestServer
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchRefactoringListTest {
    private fun oldSpacing() = XdSavedQuery.all().asSequence().first { it.name == "Old spacing" }

    @Test
    fun refactoringsRunOnceAtStart() {
        val broken = "(State: Open)and(Priority: Major)"
        TestServer.asUser("root") {
            assertEquals("(State: Open) and (Priority: Major)", oldSpacing().query)
            assertTrue(listOf(RefactoringComputeTotalIssueAttachmentSize(), RefactoringAddExtraSpaces(), RefactoringFixFieldsWithParenthesis(),
                RefactoringRenameSubtaskOfInRussian(), RefactoringComputeIssueLastCommented(), RefactoringRenameDocumentTypeInPolish()).all { it.isApplied })
            oldSpacing().query = broken
        }
        TestServer.context.getBean(SearchRefactoringList::class.java).applyRefactorings()
        TestServer.asUser("root") {
            assertEquals(broken, oldSpacing().query)
            oldSpacing().query = "(State: Open) and (Priority: Major)"
        }
    }
}
