package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.CustomFieldType
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IdentityPrefixCollection
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery

/** Puts users into the user prefix tree (bean "userPrefixTree") under each of their keys (login, name...). */
class UserInstaller {
    @Suppress("UNCHECKED_CAST")
    private val tree get() = ServiceLocator.getBean<Any>("userPrefixTree") as IdentityPrefixCollection<BaseFieldValue<XdUser>>

    fun add(user: XdUser) = UserFieldValue.getUserKey(user).forEach { (key, _) -> tree.addValue(CharSequenceIterable(key), UserFieldValue(user, 0)) }

    fun remove(user: XdUser) = UserFieldValue.getUserKey(user).forEach { (key, _) ->
        tree.removeValues(CharSequenceIterable(key), IPredicate { (it as? BaseFieldValue<*>)?.fieldValue == user })
    }

    fun install(users: Iterable<XdUser>) = users.forEach { add(it) }
}

/** A field holding one user. */
object singleUserFieldType : CustomFieldType("user") {
    val userInstaller = UserInstaller()

    fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): XdUser? = issue.entity.getLink(prototype.name)?.let { XdUser.wrap(it) }
}

/** A field holding a set of users. */
object multiUserFieldType : CustomFieldType("user[*]") {
    fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): XdQuery<XdUser> = issue.entity.getLinks(prototype.name).asQuery(XdUser)
}
