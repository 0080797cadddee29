package jetbrains.youtrack.search.prefixTree.user

import jetbrains.charisma.parser.UserPrefixTreeCreator
import jetbrains.youtrack.api.search.UserTreeUpdater
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.search.TestServer
import jetbrains.youtrack.start.SearchServer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J27: after a user joins or leaves a project's team, the recalculation job updates who the tree offers. */
class UserTreeUpdaterImplTest {
    private fun abc() = XdProject.all().asSequence().first { it.shortName == "ABC" }

    private fun daveOfferedInAbc(): Boolean = TestServer.asUser("alice") {
        val creator = ServiceLocator.getBean("userPrefixTreeCreator") as UserPrefixTreeCreator
        creator.getUserTreeDelegate(creator.createUserTree(), listOf(abc()), null).prefixIterator()
            .getDescendantValues(null).any { it.fieldValue?.login == "dave" }
    }

    private fun changeTeam(join: Boolean): Boolean {
        TestServer.asUser("root") {
            val dave = SearchServer.findUser("dave")!!
            abc().team!!.users.apply { if (join) add(dave) else remove(dave) }
        }
        TestServer.asUser("root") { (ServiceLocator.getBean("userTreeUpdater") as UserTreeUpdater).recalculate(SearchServer.findUser("dave") as XdUser) }
        val deadline = System.currentTimeMillis() + 10000
        while (daveOfferedInAbc() != join && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return daveOfferedInAbc() == join
    }

    @Test
    fun followsTeamMembership() {
        assertTrue(!daveOfferedInAbc())
        assertTrue(changeTeam(join = true))
        assertTrue(changeTeam(join = false))
    }
}
