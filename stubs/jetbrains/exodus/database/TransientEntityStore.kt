// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.*

interface TransientEntity : Entity {
    val persistentEntity: PersistentEntity
}

open class TransientEntityImpl(store: PersistentEntityStore, id: PersistentEntityId) : PersistentEntity(store, id), TransientEntity {
    override val persistentEntity get() = PersistentEntity(store, id)
}

/** The entity as it was before the current transaction (what listeners get as "old"). */
class CommittedEntity(store: PersistentEntityStore, id: PersistentEntityId) : TransientEntityImpl(store, id) {
    override val data get() = store.committedData(id)
    override fun write(): EntityData = throw IllegalStateException("$this is a read-only view of the committed state")
}

/** A transaction: keeps its own copies of the entities it changed until commit. */
class TransientStoreSession(val store: PersistentEntityStore, val isReadonly: Boolean) {
    private val changes = LinkedHashMap<EntityId, EntityData?>()
    private val commitActions = ArrayList<() -> Unit>()

    /** Runs [action] once this transaction has committed; at once in a read-only one. */
    fun afterCommit(action: () -> Unit) {
        if (isReadonly) action() else commitActions += action
    }

    fun read(id: EntityId): EntityData? = if (changes.containsKey(id)) changes[id] else store.committedData(id)
    fun write(id: EntityId): EntityData {
        check(!isReadonly) { "read-only transaction" }
        if (!changes.containsKey(id)) changes[id] = store.committedData(id)?.copy()
        return changes[id] ?: throw IllegalStateException("entity $id is removed")
    }
    fun delete(id: EntityId): Boolean {
        check(!isReadonly) { "read-only transaction" }
        val existed = read(id) != null
        changes[id] = null
        // the links to it go with it, as changes of the entities that hold them
        referrers(id).forEach { holder -> write(holder).links.values.removeIf { it.remove(id); it.isEmpty() } }
        return existed
    }
    private fun referrers(id: EntityId): List<EntityId> =
        (store.committed.flatMap { (type, data) -> data.keys.map { PersistentEntityId(type, it) } } + changes.keys).distinct()
            .filter { holder -> read(holder)?.links?.values?.any { id in it } == true }
    fun changedIds(): Set<EntityId> = changes.keys

    fun newEntity(type: String): TransientEntity {
        check(!isReadonly) { "read-only transaction" }
        val id = store.newId(type)
        changes[id] = EntityData()
        return TransientEntityImpl(store, id)
    }
    fun newEntity(persistentEntity: Entity): TransientEntity = TransientEntityImpl(store, persistentEntity.id as PersistentEntityId)
    fun hasChanges(id: EntityId, name: String): Boolean {
        if (!changes.containsKey(id)) return false
        val old = store.committedData(id)
        val new = changes[id]
        return old?.props?.get(name) != new?.props?.get(name) || (old?.links?.get(name) ?: emptySet()) != (new?.links?.get(name) ?: emptySet<EntityId>())
    }
    fun addedLinks(id: EntityId, name: String): List<Entity> = linkDiff(read(id), store.committedData(id), name)
    fun removedLinks(id: EntityId, name: String): List<Entity> = linkDiff(store.committedData(id), read(id), name)
    private fun linkDiff(a: EntityData?, b: EntityData?, name: String): List<Entity> =
        (a?.links?.get(name) ?: emptySet()).filter { it !in (b?.links?.get(name) ?: emptySet()) }.map { store.entity(it as PersistentEntityId) }

    /** Tells listeners about the changes (repeating while listeners change more), then publishes them. */
    fun flush() {
        if (isReadonly) return
        val seen = HashMap<EntityId, EntityData?>()
        var rounds = 0
        while (true) {
            val round = changes.entries.filter { (id, d) -> !seen.containsKey(id) || seen[id] != d }
                .filter { (id, d) -> d != store.committedData(id) }.map { it.key to it.value?.copy() }
            if (round.isEmpty() || ++rounds > 100) break
            round.forEach { (id, d) -> dispatch(id, d, seen.containsKey(id)); seen[id] = d }
        }
        store.commit(changes)
        changes.clear()
        commitActions.toList().also { commitActions.clear() }.forEach { it() }
    }

    private fun dispatch(id: EntityId, data: EntityData?, again: Boolean) {
        val pid = id as PersistentEntityId
        val type = store.typeName(id.typeId)
        val old = store.committedData(id)
        for (m in TransientChangesMultiplexer.all) for ((t, l) in m.listeners) {
            if (t != "*" && !store.isSubType(type, t)) continue
            when {
                data == null -> if (old != null) l.removed(CommittedEntity(store, pid))
                old == null && !again -> l.added(store.entity(pid))
                else -> l.updated(CommittedEntity(store, pid), store.entity(pid))
            }
        }
    }
}

/** The store and the per-thread current transaction. */
object TransientEntityStore {
    val persistentStore = PersistentEntityStore()
    val changesMultiplexer = TransientChangesMultiplexer()
    private val current = ThreadLocal<TransientStoreSession?>()

    val threadSession: TransientStoreSession? get() = current.get()
    fun writableSession(): TransientStoreSession =
        threadSession?.takeIf { !it.isReadonly } ?: throw IllegalStateException("no write transaction on this thread")

    /** Runs [block] in the thread's transaction, or in a new one committed at the end (not on an exception). */
    fun <T> transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T {
        current.get()?.let { return block(it) }
        val session = TransientStoreSession(persistentStore, readonly)
        current.set(session)
        try {
            return block(session).also { session.flush() }
        } finally {
            current.remove()
        }
    }
}
