/*
 * Wires search parsing to its Spring beans. The bodyless key classes serve as handles for prefix
 * trees, and their type argument fixes what each tree holds. The top-level getters fetch beans
 * from ServiceLocator on every read. ProjectUserTreeKey and userTreeKeysFor narrow the shared user
 * tree to the users of the projects in a context. MeFieldValue, FieldKeyWordInstaller,
 * RecentQueryCache and UserPrefixTreeCreator are the value, installer, cache and factory contracts
 * that tree building and suggestion code implement.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.parser.date.DateFieldService
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.parser.search.IssueQuerySatisfier
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IMyFieldValue
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.parser.api.IdentityPrefixCollection
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.search.prefixTree.user.UserPrefixTree
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener
import org.springframework.stereotype.Component
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock

/**
 * Bodyless key type, registered as a bean by name; its type argument fixes the value type of the
 * category tree it names.
 */
@Component("categoryTreeKey")
class CategoryTreeKey : IdentityPrefixCollectionKey<BaseFieldNode<*>>

@Component("userTreeKey")
class UserTreeKey : IdentityPrefixCollectionKey<BaseFieldValue<XdUser>>

/** Users looked up by their whole login, name or email, whether or not the user tree holds them. */
@Component("notInstalledUsersTreeKey")
class NotInstalledUsersTreeKey : PrefixIterableKey<BaseFieldValue<XdUser>>

@Component("myTreeKey")
class MyTreeKey : IdentityPrefixCollectionKey<Any>

@Component("userGroupTreeKey")
class UserGroupTreeKey : IdentityPrefixCollectionKey<Any>

@Component("tagTreeKey")
class TagTreeKey : IdentityPrefixCollectionKey<Any>

/**
 * Read through ServiceLocator on every access rather than cached; ProjectUserTreeKey and
 * userTreeKeysFor both go through it.
 */
val userTreeKey: UserTreeKey get() = ServiceLocator.getBean("userTreeKey")

/** The user tree as seen from some projects: only the users who may read them. */
data class ProjectUserTreeKey(val projects: Set<XdProject>) : PrefixIterableKey<BaseFieldValue<XdUser>> {
    /**
     * Lookup resolves to the shared user tree, so this key owns no tree of its own; wrap then
     * narrows what that tree yields.
     */
    override fun getLookupKey(): PrefixIterableKey<*> = userTreeKey
    /**
     * Only a UserPrefixTree is narrowed, and any other tree passes through unchanged. The project
     * set limits the delegate, and organisations are passed as null.
     */
    override fun wrap(tree: PrefixIterable<BaseFieldValue<XdUser>>): PrefixIterable<BaseFieldValue<XdUser>> =
        if (tree !is UserPrefixTree) tree
        else ServiceLocator.getBean<UserPrefixTreeCreator>("userPrefixTreeCreator").getUserTreeDelegate(tree, projects, null)
}

/** The user tree key for a context (project-limited when the context names projects), then the key of users not in the tree. */
fun userTreeKeysFor(ctx: IContext): List<PrefixIterableKey<*>> {
    // A search context gives its projects directly. Other contexts contribute only those folders
    // that are projects, and null folders give an empty set. Example: folders [project A, a tag]
    // yield {A}.
    val projects = (ctx as? ISearchContext)?.projects ?: ctx.contextFolders?.filterIsInstance<XdProject>()?.toSet().orEmpty()
    // An empty set falls back to the whole user tree. Because ProjectUserTreeKey is a data class,
    // two keys built from equal project sets compare equal. The not-installed-users key always
    // comes second.
    return listOf(if (projects.isEmpty()) userTreeKey else ProjectUserTreeKey(projects), ServiceLocator.getBean<NotInstalledUsersTreeKey>("notInstalledUsersTreeKey"))
}
/**
 * Like userTreeKey, each of these getters looks its bean up anew on every access.
 */
val userGroupTreeKey: UserGroupTreeKey get() = ServiceLocator.getBean("userGroupTreeKey")
val issueQuerySatisfier: IssueQuerySatisfier get() = ServiceLocator.getBean("issueQuerySatisfier")
val dateFieldService: DateFieldService get() = ServiceLocator.getBean("dateFieldService")

/** A user value. */
interface IUserFieldValue : IFieldValue<XdUser>

/** "me": the user the query is evaluated for. */
class MeFieldValue(name: String) : UserFieldValue(null, 0), IMyFieldValue {
    // Resolved at each read, so one stored MeFieldValue stands for whichever user is logged in
    // when the query runs.
    override val fieldValue: XdUser get() = getLoggedInUser()
    override val name: String = name
    override fun isValid() = true
    // Every MeFieldValue equals every other regardless of name, which matches the constant hash
    // code, so "me" and its localized word compare equal.
    override fun equals(other: Any?) = other is MeFieldValue
    override fun hashCode() = 1
}

/** Keeps the category-tree nodes of entity-backed fields in step with their entities. */
abstract class FieldKeyWordInstaller<F, E : XdEntity>(treeKey: CategoryTreeKey) :
    PrefixTreeInstaller<FieldAlias, BaseFieldNode<*>>(treeKey), XdEntityListener<E> {
    /**
     * Default does nothing; subclasses that track entities override it.
     */
    open fun add(entity: F) {}
    abstract fun createFieldValue(entity: F, matchingStart: Int): BaseFieldNode<out BaseField>
}

/** The recent queries of one user, offered as suggestions. */
abstract class RecentQueryCache {
    /**
     * getSuggests takes only the read side of this lock.
     */
    protected val readWriteLock = ReentrantReadWriteLock()

    abstract fun prepareSuggestItems(query: String, caret: Int): Iterable<SuggestItem>
    abstract fun addQuery(query: String?)
    abstract fun getRecentQueries(sortAsc: Boolean): Iterable<String>

    /**
     * The suggestions are copied into a list while the read lock is held, so the caller iterates a
     * snapshot after the lock is released.
     */
    fun getSuggests(query: String, caret: Int): Iterable<SuggestItem> =
        readWriteLock.readLock().withLock { prepareSuggestItems(query, caret).toList() }
}

/**
 * Builds the user trees that PlatformPrefixTreeCreator registers. getUserTreeDelegate is what
 * ProjectUserTreeKey uses to narrow the user tree to projects.
 */
interface UserPrefixTreeCreator {
    fun createUserTree(): IdentityPrefixCollection<BaseFieldValue<XdUser>>
    fun createNotInstalledUsersTree(): PrefixIterable<BaseFieldValue<XdUser>>
    fun getUserTreeDelegate(tree: PrefixIterable<BaseFieldValue<XdUser>>, allProjects: Iterable<XdProject>?,
                            anyOrganizations: Iterable<XdOrganization>?): IdentityPrefixCollection<BaseFieldValue<XdUser>>
    fun recalculateUserTree()
    fun installUsers()
}
