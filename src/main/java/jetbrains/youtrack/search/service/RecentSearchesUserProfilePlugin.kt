/*
 * Spring service that adds the recent-searches profile to user profiles under the name
 * recentSearchesProfile.
 */
package jetbrains.youtrack.search.service

import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistence.user.profile.UserProfile
import jetbrains.charisma.persistence.user.profile.UserProfilePlugin
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.profile

import org.springframework.stereotype.Service

@Service
class RecentSearchesUserProfilePlugin : UserProfilePlugin<UserProfile> {

    override val name = "recentSearchesProfile"

    override fun get(resource: User): UserProfile? {
        // Guests get no profile, and anyone else gets their stored profile entity wrapped as a
        // RecentSearchesUserProfile.
        return if (resource.guest) null else XodusDatabase.wrap(RecentSearchesUserProfile::class.java, resource.xdEntity.profile.entity)
    }
}
