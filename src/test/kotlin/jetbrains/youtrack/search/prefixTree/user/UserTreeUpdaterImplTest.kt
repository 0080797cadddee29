package jetbrains.youtrack.search.prefixTree.user

import jetbrains.charisma.parser.UserPrefixTreeCreator
import jetbrains.youtrack.api.search.UserTreeUpdater
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.search.TestServer
import jetbrains.youtrack.start.SearchServer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** J27: the user tree follows users being added and renamed, and the recalculation job follows team membership. */
class UserTreeUpdaterImplTest {
    private fun abc() = XdProject.all().asSequence().first { it.shortName == "ABC" }

    private fun daveOfferedInAbc(): Boolean = daveOfferedIn(abc(), "alice")

    private fun daveOfferedIn(project: XdProject, login: String): Boolean = TestServer.asUser(login) {
        val creator = ServiceLocator.getBean("userPrefixTreeCreator") as UserPrefixTreeCreator
        creator.getUserTreeDelegate(creator.createUserTree(), listOf(project), null).prefixIterator()
            .getDescendantValues(null).any { it.fieldValue?.login == "dave" }
    }

    /** Whether [condition] holds within 10 seconds (the tree is recalculated by background jobs). */
    private fun eventually(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return condition()
    }

    /** Changes dave's membership and recalculates him in the same transaction. */
    private fun changeTeam(join: Boolean): Boolean {
        TestServer.asUser("root") {
            val dave = SearchServer.findUser("dave")!!
            abc().team!!.users.apply { if (join) add(dave) else remove(dave) }
            (ServiceLocator.getBean("userTreeUpdater") as UserTreeUpdater).recalculate(dave as XdUser)
            Thread.sleep(300) // the transaction goes on after asking for the job
        }
        return eventually { daveOfferedInAbc() == join }
    }

    private fun errors(query: String) = TestServer.asUser("alice") {
        issueSearchParser.parse(null, query, contextFactory.createSearchContext(loggedInUser)).syntaxErrors?.map { it.getMessage() }
    }

    @Test
    fun followsUsersAddedRenamedAndLeftOutOfTheTree() {
        val user = TestServer.asUser("root") {
            XdUser.new { login = "erin"; fullName = "E. Green" }.also { erin -> abc().team!!.users.add(erin) }
        }
        try {
            assertEquals(listOf(null, listOf("erinne is not a valid value for field Assignee")), listOf("for: erin", "for: erinne").map { errors(it) })
            TestServer.asUser("root") { user.login = "erinne" }
            assertEquals(listOf(listOf("erin is not a valid value for field Assignee"), null), listOf("for: erin", "for: erinne").map { errors(it) })
            // a reporter is kept out of the tree, but her whole login still names her
            TestServer.asUser("root") { user.type = XdUserType.REPORTER; ReporterUserLicenseListener().licenseChanged(user) }
            assertEquals(null, errors("for: erinne"))
        } finally {
            TestServer.asUser("root") { user.delete() }
        }
    }

    @Test
    fun followsTeamMembership() {
        assertTrue(!daveOfferedInAbc())
        assertTrue(changeTeam(join = true))
        assertTrue(changeTeam(join = false))
    }

    @Test
    fun projectsAddedAtRunTimeOfferTheirTeam() {
        val added = (1..3).map { i ->
            TestServer.asUser("root") {
                val team = XdUserGroup.new { name = "New team $i" }.apply { users.add(SearchServer.findUser("dave")!!) }
                XdProject.new { shortName = "NEW$i"; name = "New $i"; this.team = team }
            }
        }
        try {
            assertTrue(added.all { project -> eventually { daveOfferedIn(project, "dave") } })
        } finally {
            TestServer.asUser("root") { added.forEach { it.team!!.delete(); it.delete() } }
        }
    }
}
