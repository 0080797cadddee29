package jetbrains.youtrack.search.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdProp

/**
 * A query a user ran, per entity type ("Issue", "Article"), with the time of its last run.
 */
class XdRecentSearch(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRecentSearch>("RecentSearch")

    var query: String by xdProp()
    var type: String by xdProp()
    var recentExecution: Long by xdProp()
    var userProfile: XdUserProfile? by xdLink(XdUserProfile)
}

val XdUserProfile.recentSearches: XdQuery<XdRecentSearch>
    get() = XdRecentSearch.query(XdRecentSearch::userProfile eq this)

private const val MAX_RECENT_SEARCHES = 10

/**
 * Records a run of the query: an equal query of the same type is moved to now, and only the
 * newest searches of that type are kept.
 */
fun saveRecentSearch(profile: XdUserProfile, query: String, type: String) {
    val ofType = profile.recentSearches.query(XdRecentSearch::type eq type)
    // An equal query of the same type is reused, so no duplicate is stored.
    val search = ofType.query(XdRecentSearch::query eq query).firstOrNull() ?: XdRecentSearch.new {
        this.query = query
        this.type = type
        userProfile = profile
    }
    // The run time is what orders the searches.
    search.recentExecution = System.currentTimeMillis()
    // Newest first, and every search past the tenth is deleted: with 11 searches of a type, the
    // oldest goes.
    ofType.sortedBy(XdRecentSearch::recentExecution, asc = false).drop(MAX_RECENT_SEARCHES).toList().forEach { it.delete() }
}
