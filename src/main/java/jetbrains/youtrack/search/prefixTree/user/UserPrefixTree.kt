/*
 * Keeps, beside a prefix tree of user values, two marks for each pair of project or organization
 * and tree node. A value mark means a value at that node has a user who can read the project or
 * belongs to the organization. A children mark means some descendant of the node has such a value.
 * Adding a value marks its node and climbs its path. Removing values re-derives the marks along
 * the removed key's path. Full rebuilds fill fresh sets and swap them in. Every change to the
 * marks happens under the write lock, and queries take the read lock.
 */
package jetbrains.youtrack.search.prefixTree.user

import java.util.LinkedList
import java.util.Stack
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock

import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.reverseIterator
import jetbrains.charisma.parser.filter.BaseFieldValue
import jetbrains.exodus.core.dataStructures.hash.IntHashMap
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet
import jetbrains.exodus.core.dataStructures.hash.PackedLongHashSet
import jetbrains.exodus.core.dataStructures.persistent.PersistentLongMap
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.ringOrganizationApi
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.search.prefixTree.Node
import jetbrains.youtrack.search.prefixTree.ValidityAwarePrefixTree

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.DnqFilterDsl
import kotlinx.dnq.query.asIterable

import mu.KLogging

import org.springframework.stereotype.Component

@LocalScoped
@Component("userPrefixTree")
class UserPrefixTree : ValidityAwarePrefixTree<BaseFieldValue<XdUser>>() {
    /**
     * One lock guards both mark sets. Because it is reentrant, a thread holding the write lock may
     * also take the read lock, as containsEntity does when recalculate calls it inside write.
     */
    private val lock: ReadWriteLock = ReentrantReadWriteLock()

    /**
     * The full rebuilds replace these only after filling new sets, and they do it under the write
     * lock, so a query never sees a partly rebuilt set. Other methods change the current sets in
     * place.
     */
    private var projectSets = BitSets()
    private var orgSets = BitSets()

    companion object : KLogging() {
        // Shared marker for a node without children in the rebuild walk. It is only compared by
        // identity and read, never filled, because a fresh set is made before the first child is
        // pushed.
        private val EMPTY_LONG_LINKED_HASH_SET = LinkedHashSet<Long>()
    }

    /**
     * The trace is the node path of the removed key and ends at the key's node. Nothing is
     * recalculated when no value was removed.
     */
    override fun removeValues(key: CharIterable, predicate: IPredicate?): Iterable<Any> {
        val (trace, values) = removeValuesAndTrace(key, predicate)
        if (values.isNotEmpty() && trace != null && trace.isNotEmpty()) {
            recalculateProjectsForPath(trace)
            recalculateOrganizationsForPath(trace)
        }

        return values
    }

    /**
     * Re-derives project marks from the values now held at each key's node. Keys with no path in
     * the tree are skipped.
     */
    fun recalculateProjectsForKeys(keys: Iterable<String>) {
        keys.forEach {
            val trace = getTrace(charIterableFactory.createCharSequenceIterable(it))
            if (trace != null) {
                recalculateProjectsForPath(trace)
            }
        }
    }

    fun recalculateOrganizationsForKeys(keys: Iterable<String>) {
        keys.forEach {
            val trace = getTrace(charIterableFactory.createCharSequenceIterable(it))
            if (trace != null) {
                recalculateOrganizationsForPath(trace)
            }
        }
    }

    private fun recalculateOrganizationsForPath(trace: List<Node>) {
        val last = trace.last()
        // Values without a user add no organizations.
        val users = last.values.mapNotNull { getUser(it) }
        // Every organization not held by a remaining user counts as hidden, so recalculate adds
        // marks for the first list and clears them for the second. The lookups run before the
        // write lock is taken.
        val visibleOrganizations = users.flatMap { ringOrganizationApi.getOrganizations(it) }
        val hiddenOrganizations = (XdOrganization.all().asIterable() - visibleOrganizations)
        write {
            recalculate(orgSets, visibleOrganizations, hiddenOrganizations, trace, last)
        }
    }

    private fun recalculateProjectsForPath(trace: List<Node>) {
        val last = trace.last()
        val users = last.values.mapNotNull { getUser(it) }
        val visibleProjects = users.flatMap { getVisibleProjects(it) }
        val hiddenProjects = (XdProject.all().asIterable() - visibleProjects)
        write {
            recalculate(projectSets, visibleProjects, hiddenProjects, trace, last)
        }
    }

    private fun getVisibleProjects(user: XdUser) = security.getProjectsUnordered(user, Permission.READ_PROJECT_BASIC, false)

    /**
     * Walks the trace from last toward the root with two work lists of entities whose ancestor
     * marks still need adding or clearing. An entity leaves its list once a node shows the marks
     * above are already right. The walk ends when both lists are empty or the root has been
     * passed.
     */
    private fun recalculate(sets: BitSets, matching: List<XdEntity>, nonMatching: List<XdEntity>, trace: List<Node>, last: Node) {
        val nIt = trace.reverseIterator()

        // Ancestors need marking only if the entity's value mark at last is new and last has no
        // children mark, since such a mark means the ancestors already carry one.
        val addedToProcess = matching.filter { with(it.entity, last).let { handle -> sets.nodesWithValues.add(handle) && !sets.nodesWithChildren.contains(handle) } }.toMutableList()
        // Traced upward if its value mark at last was just removed, or if last has a children mark
        // that may now be stale.
        val removedToProcess = nonMatching.filter { with(it.entity, last).let { handle -> sets.nodesWithValues.remove(handle) || sets.nodesWithChildren.contains(handle) } }.toMutableList()

        while (nIt.hasNext() && (removedToProcess.isNotEmpty() || addedToProcess.isNotEmpty())) {
            val node = nIt.next()

            // Example: trace root, a, ab, where only ab held project P. At ab no child is marked
            // and ab has no value mark, so tracing goes on. At a the children mark is removed, and
            // likewise at root.
            val removedIt = removedToProcess.listIterator()
            val nodeChildren = node.getChildren()
            while (removedIt.hasNext()) {
                val next = removedIt.next()
                // A child still marked for the entity keeps this node's children mark valid, and
                // with it every ancestor's mark, so tracing stops.
                if (nodeChildren.containsEntity(sets, next.entity)) {
                    removedIt.remove()
                    continue
                }
                val handle = with(next.entity, node)
                // The walk goes on from the last node, and above it only while the node really lost
                // its children mark and has no value of its own. With a value, the node still
                // justifies the ancestors' marks.
                if ((sets.nodesWithChildren.remove(handle) || node === last) && !sets.nodesWithValues.contains(handle)) continue

                removedIt.remove() // stop tracing the node because it is already removed from our sets
            }

            // The last node holds the value itself, so only its ancestors get the children mark.
            val addedIt = addedToProcess.listIterator()
            // Example: P newly visible at ab on trace root, a, ab. The ab step skips this loop,
            // then a and root each get a children mark, unless one is already marked.
            while (addedIt.hasNext() && node !== last) {
                val added = addedIt.next()
                val handle = with(added.entity, node)
                if (sets.nodesWithChildren.contains(handle)) {
                    addedIt.remove() // stop tracing the node because it is already added to our sets
                    continue
                }

                sets.nodesWithChildren.add(handle)
            }
        }
    }

    /**
     * True if any of these children holds the entity as a value or below it; the check runs under
     * the read lock.
     */
    private fun Iterable<PersistentLongMap.Entry<Node>>.containsEntity(sets: BitSets, entity: Entity) = read {
        any { with(entity, it.value).let { handle -> sets.nodesWithValues.contains(handle) || sets.nodesWithChildren.contains(handle) } }
    }

    override fun addValue(key: CharIterable, value: BaseFieldValue<XdUser>): Node {
        val nodes = super.addValueAndTrace(key, value)
        val last = nodes.last
        // A value without a user is stored in the tree but sets no marks.
        val fieldValue = value.fieldValue ?: return last

        recalculate(nodes, fieldValue)

        return last
    }

    private fun recalculate(path: LinkedList<Node>, fieldValue: XdUser) {
        // While recalculateAllowed is false, adding a value leaves all marks untouched.
        if (!recalculateAllowed) {
            return
        }
        recalculateForSingleValue(path, getVisibleProjects(fieldValue), projectSets)
        recalculateForSingleValue(path, ringOrganizationApi.getOrganizations(fieldValue), orgSets)
    }

    /**
     * For each entity, the last node of the path gets a value mark, then the ancestors get
     * children marks from the bottom up. The climb stops at the first ancestor that was already
     * marked, since every node above it is marked too. Example: path root, a, ab with a already
     * marked marks ab, finds a's add false, and leaves root as it was.
     */
    private fun recalculateForSingleValue(path: LinkedList<Node>, matching: Collection<XdEntity>, sets: BitSets) {
        write {
            matching.forEach {
                val iterator = path.descendingIterator()
                sets.nodesWithValues.add(with(it.entity, iterator.next()))
                while (iterator.hasNext()) {
                    if (!sets.nodesWithChildren.add(with(it.entity, iterator.next()))) {
                        // stop tracing the node because it is already added to our sets
                        break
                    }
                }
            }
        }
    }

    /**
     * Every listed project must be marked under node, but one listed organization is enough. A
     * null list skips that test.
     */
    fun containsInChildren(allProjects: Iterable<XdProject>?,
                           anyOrganizations: Iterable<XdOrganization>?, node: Node) = read {
        contains(allProjects, projectSets.nodesWithChildren, anyOrganizations, orgSets.nodesWithChildren, node)
    }

    fun containsInValues(allProjects: Iterable<XdProject>?,
                         anyOrganizations: Iterable<XdOrganization>?, node: Node) = read {
        contains(allProjects, projectSets.nodesWithValues, anyOrganizations, orgSets.nodesWithValues, node)
    }

    /**
     * An empty project list passes, because all is true on empty. An empty organization list
     * fails, because any is false on empty.
     */
    private fun contains(allProjects: Iterable<XdProject>?, projectsSet: PackedLongHashSet, anyOrganizations: Iterable<XdOrganization>?, orgsSet: PackedLongHashSet, node: Node): Boolean {
        val hasProjectNodes = allProjects == null || allProjects.all { projectsSet.contains(with(it.entity, node)) }
        val hasOrgNodes = anyOrganizations == null || anyOrganizations.any { orgsSet.contains(with(it.entity, node)) }

        return hasProjectNodes && hasOrgNodes
    }

    fun recalculateAll() {
        if (!recalculateAllowed) {
            return
        }

        // Both passes walk the same children map. They fill new sets while the current ones keep
        // answering queries.
        val children = immutableChildren()
        val pSets = BitSets()
        val oSets = BitSets()
        // The passes are run apart because one pass collects the ids of all its pairs into a
        // single set per node, and it marks each id in every pair's sets.
        recalculate(children, pSets to ::getVisibleProjects)
        recalculate(children, oSets to { ringOrganizationApi.getOrganizations(it) })

        write {
            projectSets = pSets
            orgSets = oSets
        }
    }

    fun recalculateForProjects() {
        if (!recalculateAllowed) {
            return
        }
        val sets = BitSets()
        val map = immutableChildren()
        recalculate(map, sets to ::getVisibleProjects)
        write {
            projectSets = sets
        }
    }

    fun recalculateForOrganizations() {
        if (!recalculateAllowed) {
            return
        }
        val sets = BitSets()
        val map = immutableChildren()
        recalculate(map, sets to { ringOrganizationApi.getOrganizations(it) })
        write {
            orgSets = sets
        }
    }

    /**
     * Holds the write lock for the whole tree walk, so queries wait until it ends.
     */
    fun recalculateForProject(project: XdProject) {
        write {
            recalculateForProject(root, project)
        }
    }

    fun recalculateForOrganization(organization: XdOrganization) {
        write {
            recalculateForOrganization(root, organization)
        }
    }

    private fun recalculateForProject(node: Node, project: XdProject): Boolean {
        // The recursive call comes before the || so that every child subtree is visited even after
        // an earlier one returned true.
        val childrenResult = node.getChildren().fold(false) { accumulator, nextEntry ->
            recalculateForProject(nextEntry.value, project) || accumulator
        }
        val archived = project.archived
        val handle = with(project.entity, node)
        if (childrenResult) {
            projectSets.nodesWithChildren.add(handle)
        }
        // An archived project gets no value mark at any node, whatever the users' permissions.
        val valuesResult = node.values.any {
            val user = getUser(it)
            user != null && !archived && security.hasPermission(user, Permission.READ_PROJECT_BASIC, project)
        }
        if (valuesResult) {
            projectSets.nodesWithValues.add(handle)
        } else {
            // Project value marks are also cleared, which covers a project that became archived or
            // lost permission. Children marks are only ever added here.
            projectSets.nodesWithValues.remove(handle)
        }
        // Tells the parent whether this subtree holds the project, either here or below.
        return childrenResult || valuesResult
    }

    /**
     * Same walk as recalculateForProject, using the user's organizations in place of the read
     * permission and with no archived check. Children marks are only added here as well.
     */
    private fun recalculateForOrganization(node: Node, org: XdOrganization): Boolean {
        val childrenResult = node.getChildren().fold(false) { accumulator, nextEntry ->
            recalculateForOrganization(nextEntry.value, org) || accumulator
        }
        val handle = with(org.entity, node)
        if (childrenResult) {
            orgSets.nodesWithChildren.add(handle)
        }
        val valuesResult = node.values.any {
            val user = getUser(it)
            user != null && ringOrganizationApi.getOrganizations(user).contains(org)
        }
        if (valuesResult) {
            orgSets.nodesWithValues.add(handle)
        } else {
            orgSets.nodesWithValues.remove(handle)
        }
        return childrenResult || valuesResult
    }

    /**
     * The cast throws for a value that is not a BaseFieldValue. A value without a field value
     * gives null.
     */
    private fun getUser(value: Any): XdUser? {
        return (value as BaseFieldValue<*>).fieldValue as XdUser?
    }

    /**
     * Iterative post-order walk from root. Each node is peeked twice: first to push its children,
     * then, after they are popped, to mark it. Each stack entry carries its parent's set, into
     * which the node passes the ids found in its subtree.
     */
    private fun recalculate(childrenMap: PersistentLongMap.ImmutableMap<Node>, vararg setsToGetEntities: Pair<BitSets, (XdUser) -> Iterable<XdEntity>>) {
        val stack = Stack<Pair<Node, LinkedHashSet<Long>>>()
        stack.push(root to LinkedHashSet())
        // Maps a node number to the set its children fill. Whether an entry exists tells a node's
        // second visit from its first.
        val childrenEntities = IntHashMap<LinkedHashSet<Long>>()
        while (!stack.isEmpty()) {
            val (node, entities) = stack.peek()
            var subEntities = childrenEntities[node.nodeNumber]
            if (subEntities == null) {
                subEntities = EMPTY_LONG_LINKED_HASH_SET
                for (child in node.getChildren(childrenMap)) {
                    // A new set is made only for a node with a child, so leaves share the empty
                    // marker.
                    if (subEntities === EMPTY_LONG_LINKED_HASH_SET) {
                        subEntities = LinkedHashSet(200, 0.5f)
                    }
                    stack.push(child.value to subEntities)
                }
                childrenEntities.put(node.nodeNumber, subEntities)
            } else {
                // Example: root has child a, whose user reads P. At a's second visit P's value
                // mark is set at a and P's id goes into root's set. At root's second visit root
                // gets P's children mark.
                childrenEntities.remove(node.nodeNumber)
                stack.pop()
                // Each id found below gives this node a children mark in every pair's sets, and
                // the id is passed on to the parent.
                write {
                    for (entity in subEntities) {
                        setsToGetEntities.forEach {
                            val (sets, _) = it
                            sets.nodesWithChildren.add(with(entity, node))
                        }
                        entities.add(entity)
                    }
                }

                node.values.forEach {
                    val user = getUser(it)
                    if (user != null && !user.isRemoved) {
                        setsToGetEntities.forEach {
                            val (sets, getEntities) = it
                            // The lookup runs outside the lock, and the write lock is taken only
                            // if the lookup yields at least one entity.
                            var iterator = getEntities(user).iterator()
                            if (iterator.hasNext()) {
                                write {
                                    do {
                                        val entity = iterator.next()
                                        sets.nodesWithValues.add(with(entity.entity, node))
                                        entities.add(entity.entityId.localId)
                                    } while (iterator.hasNext())
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs lambda under the read lock. The finally block releases the lock even when lambda
     * throws.
     */
    @DnqFilterDsl
    private inline fun <T> read(lambda: () -> T): T {
        val lock = this.lock.readLock()
        lock.lock()
        try {
            return lambda()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Same as read, but with the exclusive write lock.
     */
    @DnqFilterDsl
    private inline fun <T> write(lambda: () -> T): T {
        val lock = this.lock.writeLock()
        lock.lock()
        try {
            return lambda()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Both sets hold the longs that with builds from an entity and a node. The two load factors
     * differ.
     */
    private class BitSets {
        val nodesWithChildren = PackedLongHashSet(null, 0.7F)
        val nodesWithValues = PackedLongHashSet(null, 0.5F)
    }
}
