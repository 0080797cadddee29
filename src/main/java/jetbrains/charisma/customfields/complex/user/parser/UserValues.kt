package jetbrains.charisma.customfields.complex.user.parser

import jetbrains.charisma.keyword.ProjectContextual
import jetbrains.charisma.parser.IUserFieldValue
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter

/** A user as a query value, stored in the user tree under its login, full name words and email. */
open class UserFieldValue(user: XdUser?, ordinal: Int) : BaseFieldValue<XdUser>(user, ordinal), IUserFieldValue {
    override val name: String? get() = fieldValue.login
    override val longName: String? get() = fieldValue.fullName

    companion object {
        /**
         * Blank keys are dropped, and keys that differ only in case keep the first. Login "ab"
         * with full name "Ab Cd" gives "ab" and "Cd".
         */
        fun getUserKey(user: XdUser): Iterable<Pair<String, XdUser>> =
            (listOf(user.login) + user.fullName.split(Regex("\\s+")) + listOfNotNull(user.email))
                .filter { it.isNotBlank() }.distinctBy { it.lowercase() }.map { it to user }
    }
}

/** The "no user" value (e.g. "Assignee: Unassigned"). */
class EmptyUserFieldValue(name: String = "Unassigned") : BaseFieldValue<String>(name) {
    /**
     * Not tied to any one field.
     */
    override val aloneField: IField? get() = null
}

/** Entities whose user link [linkDbName] points at a member of [group]; the all-users group takes every entity with the link set. */
@JvmName("filterOptimizedExt")
fun <T : XdEntity> XdEntityType<T>.filterOptimized(group: XdUserGroup, linkDbName: String): XdQuery<T> =
    filterOptimized(this, group, linkDbName)

/**
 * Entities with no linked users never match, not even for the all-users group.
 */
fun <T : XdEntity> filterOptimized(entityType: XdEntityType<T>, group: XdUserGroup, linkDbName: String): XdQuery<T> =
    entityType.filter { e ->
        val users = e.entity.getLinks(linkDbName)
        users.any { group.allUsersGroup || group.hasMember(XdUser.wrap(it)) }
    }
