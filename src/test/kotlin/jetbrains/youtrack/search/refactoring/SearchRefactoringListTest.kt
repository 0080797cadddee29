package jetbrains.youtrack.search.refactoring

import java.util.Locale
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.TestServer
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchRefactoringListTest {
    private fun oldSpacing() = XdSavedQuery.all().asSequence().first { it.name == "Old spacing" }
    private fun subtask() = XdIssueLinkPrototype.all().asSequence().first { it.name == "Subtask" }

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

    @Test
    fun russianServerRenamesTheOldSubtaskWordInStoredQueries() {
        val saved = TestServer.asUser("root") {
            XdApplicationMetaData.locale = Locale("ru", "RU")
            subtask().localizedTargetToSource = "подзадача"
            XdSavedQuery.new { name = "ru subtasks"; query = "подзадача: ABC-1"; owner = XdUser.findUser("root") }
        }
        try {
            RefactoringRenameSubtaskOfInRussian().apply()
            TestServer.asUser("root") {
                assertEquals("подзадача для: ABC-1", saved.query)
                assertEquals("подзадача для", subtask().localizedTargetToSource)
            }
        } finally {
            TestServer.asUser("root") {
                XdApplicationMetaData.locale = Locale.ENGLISH
                subtask().localizedTargetToSource = null
                saved.delete()
            }
        }
    }
}
