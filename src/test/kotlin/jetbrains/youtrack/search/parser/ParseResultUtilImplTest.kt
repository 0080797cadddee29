package jetbrains.youtrack.search.parser

import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.api.parser.ParseResultUtil
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.search.TestServer
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J8: results sorted by the query's sort clause. */
class ParseResultUtilImplTest {
    private fun sorted(query: String): List<String> {
        val result = issueSearchParser.parse(emptyList(), query, contextFactory.createSearchContext(loggedInUser))
        return (TestServer.context.getBean("parseResultUtil") as ParseResultUtil).sort(XdIssue, result.documents, result)
            .asSequence().map { it.idReadable }.toList()
    }

    @Test
    fun sortsByPredefinedAndCustomFieldsWithSeveralKeys(): Unit = TestServer.asUser("alice") {
        assertEquals(listOf("XYZ-1", "ABC-1", "ABC-2"), sorted("#Unresolved sort by: created asc").take(3))
        assertEquals(listOf("ABC-7", "ABC-1", "ABC-2", "ABC-5", "ABC-4"), sorted("project: ABC #Unresolved sort by: Priority asc, created desc"))
    }
}
