/*
 * Defines the stored user, user group and user type entities, along with the membership and
 * permission checks built on them. A user's project permission is delegated to
 * security.hasPermission, which asks XdUserGroup.hasMember; for the all-users group, that check
 * never reads the stored member list.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.charisma.service.userProfileService
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp
import jetbrains.exodus.entitystore.Entity

class XdUser(entity: Entity) : XdEntity(entity) {
    /**
     * findUser first scans every user for a case-insensitive login match, and only then tries full
     * name or email. A login that equals another user's full name therefore wins.
     */
    companion object : XdNaturalEntityType<XdUser>("User") {
        const val GUEST_LOGIN = "guest"

        /** By login (case-insensitive), else by full name or email. */
        fun findUser(text: String): XdUser? = all().asSequence().let { users ->
            users.firstOrNull { it.login.equals(text, true) } ?: users.firstOrNull { it.fullName.equals(text, true) || it.email.equals(text, true) }
        }

        val allUsers: XdQuery<XdUser> get() = all()
    }

    var login: String by xdProp()
    var fullName: String by xdProp()
    var email: String? by xdProp()
    var type: XdUserType? by xdLink(XdUserType)
    /**
     * Guest status depends only on the login string, not on the user type.
     */
    val isGuest: Boolean get() = login == GUEST_LOGIN
    val generalProfile get() = userProfileService.getGeneralUserProfile(this)

    /**
     * Requires the permission in every listed project; called with no projects, it returns true.
     */
    fun hasPermissionInProject(permission: Permission, vararg projects: XdProject): Boolean =
            projects.all { security.hasPermission(this, permission, it) }
}

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>("UserGroup")

    var name: String by xdProp()
    /** The built-in group every user belongs to; its `users` link is not used. */
    var allUsersGroup: Boolean by xdProp()
    val users by xdLinks(XdUser)

    /**
     * Any user is a member of the all-users group, whatever its users link holds.
     */
    fun hasMember(user: XdUser) = allUsersGroup || users.contains(user)
}

class XdUserType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdUserType>("UserType") {
        val REPORTER by enumValue("REPORTER")
    }
}
