/*
 * Keeps the user prefix tree in step with users. UserInstaller adds each user under every key from
 * UserFieldValue.getUserKey. As an entity listener it replays additions, key changes and removals,
 * but only after the prefix trees report they are built. The two user field types read one linked
 * user, or all linked users, under the prototype's name.
 */
package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.CustomFieldType
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IdentityPrefixCollection
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import jetbrains.youtrack.search.keyword.PrefixTrees
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.annotation.PostConstruct

/**
 * Puts users into the user prefix tree (bean "userPrefixTree") under each of their keys (login, name...) and, once the
 * trees are built, follows users being added, renamed and removed.
 */
@Component("userInstaller")
class UserInstaller : XdEntityListener<XdUser> {
    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    @Suppress("UNCHECKED_CAST")
    private val tree get() = ServiceLocator.getBean<Any>("userPrefixTree") as IdentityPrefixCollection<BaseFieldValue<XdUser>>

    fun add(user: XdUser) = UserFieldValue.getUserKey(user).forEach { (key, _) -> tree.addValue(CharSequenceIterable(key), UserFieldValue(user, 0)) }

    /**
     * Removes by user rather than by value object, so every entry of that user under the key goes,
     * whatever its ordinal.
     */
    fun remove(user: XdUser) = UserFieldValue.getUserKey(user).forEach { (key, _) ->
        tree.removeValues(CharSequenceIterable(key), IPredicate { (it as? BaseFieldValue<*>)?.fieldValue == user })
    }

    fun install(users: Iterable<XdUser>) = users.forEach { add(it) }

    /**
     * Until the prefix trees are built, listener events change nothing.
     */
    private val following get() = (prefixTrees as PrefixTrees).isInited

    override fun addedSync(added: XdUser) {
        if (following) add(added)
    }

    override fun updatedSync(old: XdUser, current: XdUser) {
        // Re-adds only when the key list changes, and removal uses the old keys, so words that no
        // longer apply are dropped. Example: renaming "Ann Lee" to "Ann Ray" removes the "Lee"
        // entry and adds "Ray".
        if (following && UserFieldValue.getUserKey(old) != UserFieldValue.getUserKey(current)) {
            remove(old)
            add(current)
        }
    }

    override fun removedSync(removed: XdUser) {
        if (following) remove(removed)
    }

    @PostConstruct
    fun listen() = transientChangesMultiplexer.addListener(XdUser, this)
}

/** A field holding one user. */
object singleUserFieldType : CustomFieldType("user") {
    val userInstaller: UserInstaller get() = ServiceLocator.getBean("userInstaller")

    /**
     * A missing link gives null.
     */
    fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): XdUser? = issue.entity.getLink(prototype.name)?.let { XdUser.wrap(it) }
}

/** A field holding a set of users. */
object multiUserFieldType : CustomFieldType("user[*]") {
    fun getValue(issue: XdIssue, prototype: XdCustomFieldPrototype): XdQuery<XdUser> = issue.entity.getLinks(prototype.name).asQuery(XdUser)
}
