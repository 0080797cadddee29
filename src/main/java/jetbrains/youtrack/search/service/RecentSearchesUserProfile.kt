/*
 * Wraps a user's profile entity as a resource that lists that user's recent issue searches and
 * lets the profile's owner read and update it.
 */
package jetbrains.youtrack.search.service

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.persistence.user.profile.SecuredUserProfile
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.persistent.XdUserProfile

class RecentSearchesUserProfile() : DatabaseEntity<XdUserProfile>(), SecuredUserProfile {
    override val xdEntity: XdUserProfile by entityDelegate<XdUserProfile>()

    val user: XdUser get() = xdEntity.user

    /**
     * Maps each recent issue query string of the profile's user to one RecentSearch, in the order
     * the container returns them.
     */
    val recentSearches: Collection<RecentSearch> by readOnlyDelegate(RecentSearchesResourceFactory) {
        recentSearchesContainer.getRecentQueries(user, XdIssue, true).map { s: String -> RecentSearch(s) }
    }

    // The owner of the profile always has access to it
    override fun canAccess(): Boolean {
        return user == xdLoggedInUser || super.canAccess()
    }

    /**
     * Updates follow the same owner-first rule as canAccess, and other users fall back to the base
     * check.
     */
    override fun canUpdate(): Boolean {
        return user == xdLoggedInUser || super.canUpdate()
    }
}
