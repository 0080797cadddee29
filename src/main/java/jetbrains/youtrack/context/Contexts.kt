/*
 * Builds the per-user contexts that query parsing and command execution consult. Context fixes the
 * acting user when it is constructed and holds optional context folders. SearchContext derives its
 * project scope from explicit projects or from those folders, and tracks which folders currently
 * enclose the search. CommandContext answers permission questions about the issues selected for a
 * command. ContextFactory and its single shared instance create both kinds.
 */
package jetbrains.youtrack.context

import jetbrains.exodus.entitystore.EntityId
import jetbrains.charisma.persistent.security.visibilityOptionsProviderFactory
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.context.OrderedEntitiesListener
import jetbrains.youtrack.api.parser.PredefinedFieldService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType

open class Context(user: XdUser? = null) : IContext {
    /**
     * Resolved once, at construction: a context made without a user keeps the creating thread's
     * logged-in user, or the guest when nobody is signed in.
     */
    override val currentUser: XdUser = user ?: getLoggedInUser()
    override var contextFolders: Iterable<XdIssueFolder>? = null

    /**
     * The base answer always allows access; CommandContext overrides it to check the selected
     * issues.
     */
    override fun isSelectedIssuesAccessible(projectsToOps: Map<XdProject, *>): Boolean = true
}

open class SearchContext(user: XdUser? = null) : Context(user), ISearchContext {
    override var currentActivity: ISearchContext.Activity = ISearchContext.Activity.PARSING_QUERY
    private var explicitProjects: Set<XdProject>? = null
    /**
     * Explicit projects win even when set to an empty set; otherwise only the folders that are
     * projects count, and all other folders are ignored.
     */
    override var projects: Set<XdProject>
        get() = explicitProjects ?: contextFolders?.filterIsInstance<XdProject>()?.toSet() ?: emptySet()
        set(value) { explicitProjects = value }
    /**
     * Null rather than an empty set when no project is in scope.
     */
    override val positiveProjectIds: Set<EntityId>?
        get() = projects.takeIf { it.isNotEmpty() }?.mapTo(HashSet()) { it.entity.id }
    override var isEnclosedByLinkedAttributeSearch = false
    override var orderedEntitiesListener: OrderedEntitiesListener? = null
    private val enclosingFolders = ArrayList<XdIssueFolder>()

    override fun filterAloneValueKeys(entityType: XdEntityType<*>, keys: Iterable<PrefixIterableKey<*>>): Iterable<PrefixIterableKey<*>> {
        // Without the predefined field service bean, every key passes through unfiltered;
        // otherwise a key survives only if its lookup key matches a tree key of a filter field
        // usable for entityType.
        val service = ServiceLocator.getOptionalBean<PredefinedFieldService>("predefinedFieldService") ?: return keys
        val usable = service.getFilterFields(null, true).filter { it.getFilter(entityType) != null }
            .flatMapTo(HashSet()) { f -> f.getTreeKeys(this).map { it.getLookupKey() } }
        return keys.filter { it.getLookupKey() in usable }
    }

    override fun isEncloseByIssueFolder(folder: XdIssueFolder) = folder in enclosingFolders
    override fun pushEnclosingIssueFolder(folder: XdIssueFolder) { enclosingFolders.add(folder) }
    /**
     * remove drops only the first equal entry, so a folder pushed twice needs two pops before it
     * stops counting as enclosing.
     */
    override fun popEnclosingIssueFolder(folder: XdIssueFolder) { enclosingFolders.remove(folder) }
}

open class CommandContext(user: XdUser? = null) : Context(user), ICommandContext {
    private var selectedIssues: List<XdIssue> = emptyList()
    /**
     * True when no issues are selected, since all over an empty list holds.
     */
    override val canUpdateSelectedIssues: Boolean
        get() = selectedIssues.all { it.isAccessible(Operation.UPDATE, currentUser) }

    override fun setSelectedIssues(issues: List<XdIssue>) { selectedIssues = issues }
    override fun canBeSetAsVisibleFor(group: XdUserGroup) = group in visibilityOptionsProviderFactory.provider.getAllGroups(this)
    /**
     * Only the map's keys are checked; its values are ignored.
     */
    override fun isSelectedIssuesAccessible(projectsToOps: Map<XdProject, *>) = selectedIssues.all { it.project in projectsToOps.keys }
}

class ContextFactory {
    fun createSearchContext(user: XdUser?): ISearchContext = SearchContext(user)
    fun createCommandContext(user: XdUser): ICommandContext = CommandContext(user)
}

val contextFactory = ContextFactory()
