package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.SuggestsProvider
import jetbrains.charisma.keyword.filterFieldAwareCollection
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.search.TestServer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J15: value suggestions of one field for a typed prefix (field picker). */
class SuggestsProviderImplTest {
    private fun values(field: String, prefix: String): List<String> = TestServer.asUser("alice") {
        ServiceLocator.getBean<SuggestsProvider>("suggestsProvider")
            .getSuggestedValues(XdIssue, filterFieldAwareCollection.find(field)!!, prefix, emptyList()).map { it.option }.toList()
    }

    @Test
    fun suggestsValuesOfTheFieldStartingWithThePrefix() {
        assertEquals(listOf("Open"), values("State", "O"))
        assertEquals(listOf("Alpha"), values("project", "Al"))
        assertEquals(listOf("root", "alice"), values("Assignee", "a"))
    }
}
