// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.entitystore

import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientEntityStore

interface EntityId : Comparable<EntityId> {
    val typeId: Int
    val localId: Long
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

interface Entity : Comparable<Entity> {
    val id: EntityId
    val type: String
    val isRemoved: Boolean
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>): Boolean
    fun deleteProperty(name: String): Boolean
    fun getLink(linkName: String): Entity?
    fun setLink(linkName: String, target: Entity?): Boolean
    fun getLinks(linkName: String): EntityIterable
    fun addLink(linkName: String, target: Entity): Boolean
    fun deleteLink(linkName: String, target: Entity): Boolean
    fun delete(): Boolean
    fun toIdString(): String = id.toString()
    override fun compareTo(other: Entity) = id.compareTo(other.id)
}

/** Entity data: reads see the current thread's transaction, else the committed state. */
open class PersistentEntity(val store: PersistentEntityStore, override val id: PersistentEntityId) : Entity {
    protected open val data get() = store.read(id)
    protected open fun write() = store.write(id)
    override val type get() = store.typeName(id.typeId)
    override val isRemoved get() = data == null
    override fun getProperty(name: String) = data?.props?.get(name)
    override fun setProperty(name: String, value: Comparable<*>) = write().props.put(name, value) != value
    override fun deleteProperty(name: String) = write().props.remove(name) != null
    override fun getLink(linkName: String) = targets(linkName).firstOrNull()
    override fun setLink(linkName: String, target: Entity?): Boolean {
        if (target == null) return write().links.remove(linkName) != null
        if (data?.links?.get(linkName) == setOf(target.id)) return false
        write().links[linkName] = linkedSetOf(target.id)
        return true
    }
    override fun getLinks(linkName: String): EntityIterable = ListEntityIterable { targets(linkName) }
    override fun addLink(linkName: String, target: Entity) = write().links.getOrPut(linkName) { LinkedHashSet() }.add(target.id)
    override fun deleteLink(linkName: String, target: Entity): Boolean {
        val links = write().links
        return (links[linkName]?.remove(target.id) == true).also { if (links[linkName]?.isEmpty() == true) links.remove(linkName) }
    }
    override fun delete() = store.delete(id)
    private fun targets(linkName: String): List<Entity> =
        data?.links?.get(linkName)?.mapNotNull { t -> store.entity(t as PersistentEntityId).takeIf { !it.isRemoved } } ?: emptyList()
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[$id]"
}

data class EntityData(val props: HashMap<String, Comparable<*>> = HashMap(), val links: HashMap<String, LinkedHashSet<EntityId>> = HashMap()) {
    fun copy() = EntityData(HashMap(props), HashMap(links.mapValues { LinkedHashSet(it.value) }))
}

/** The in-memory committed state; transactions come from [TransientEntityStore]. */
class PersistentEntityStore {
    private val typeIds = ConcurrentHashMap<String, Int>()
    private val typeNames = CopyOnWriteArrayList<String>()
    private val superTypes = ConcurrentHashMap<String, String>()
    private val nextIds = ConcurrentHashMap<Int, AtomicLong>()
    internal val committed = ConcurrentHashMap<Int, ConcurrentSkipListMap<Long, EntityData>>()
    val entityIterableCache = EntityIterableCache()

    @Synchronized
    fun typeId(type: String): Int = typeIds.getOrPut(type) { typeNames.add(type); typeNames.size - 1 }
    fun typeName(typeId: Int): String = typeNames[typeId]
    fun setSuperType(type: String, superType: String) { superTypes[type] = superType }
    fun isSubType(type: String, of: String): Boolean = type == of || superTypes[type]?.let { isSubType(it, of) } ?: false

    fun entity(id: PersistentEntityId): Entity = TransientEntityImpl(this, id)
    fun committedData(id: EntityId): EntityData? = committed[id.typeId]?.get(id.localId)
    private fun session() = TransientEntityStore.threadSession?.takeIf { it.store === this }
    fun read(id: EntityId): EntityData? = session().let { if (it != null) it.read(id) else committedData(id) }
    internal fun write(id: EntityId): EntityData = TransientEntityStore.writableSession().write(id)
    internal fun delete(id: EntityId) = TransientEntityStore.writableSession().delete(id)
    internal fun newId(type: String): PersistentEntityId {
        val t = typeId(type)
        return PersistentEntityId(t, nextIds.getOrPut(t) { AtomicLong() }.getAndIncrement())
    }

    /** Live entities of a type and its subtypes, in creation order, as the current thread sees them. */
    fun getAll(type: String): List<Entity> {
        val session = session()
        val types = typeNames.filter { isSubType(it, type) }.map { typeId(it) }
        val ids = TreeSet<EntityId>()
        types.forEach { t -> committed[t]?.keys?.forEach { ids.add(PersistentEntityId(t, it)) } }
        session?.changedIds()?.forEach { if (it.typeId in types) ids.add(it) }
        return ids.filter { read(it) != null }.map { entity(it as PersistentEntityId) }
    }

    @Synchronized
    internal fun commit(changes: Map<EntityId, EntityData?>) {
        changes.forEach { (id, data) ->
            val map = committed.getOrPut(id.typeId) { ConcurrentSkipListMap() }
            if (data == null) map.remove(id.localId) else map[id.localId] = data.copy()
        }
        entityIterableCache.clear()
    }
}

class EntityIterableHandle

/** Counts of iterables already counted since the last commit. */
class EntityIterableCache {
    private val counts = ConcurrentHashMap<EntityIterableHandle, Long>()
    @Volatile var version = 0L
        private set
    fun getCachedCount(handle: EntityIterableHandle): Long? = counts[handle]
    /** Keeps a count taken at cache [version], unless a commit came in between. */
    @Synchronized
    fun setCachedCount(handle: EntityIterableHandle, count: Long, version: Long) { if (version == this.version) counts[handle] = count }
    @Synchronized
    fun clear() { version++; counts.clear() }
}

interface EntityIterator : Iterator<Entity> {
    fun nextId(): EntityId
}

interface EntityIterable : Iterable<Entity> {
    override fun iterator(): EntityIterator
    fun size(): Long
    val isEmpty: Boolean get() = !iterator().hasNext()
    fun contains(entity: Entity): Boolean = any { it == entity }
    fun union(right: EntityIterable): EntityIterable = ListEntityIterable { (toList() + right).distinct() }
    fun intersect(right: EntityIterable): EntityIterable = ListEntityIterable { val r = right.toHashSet(); filter { it in r } }
    fun minus(right: EntityIterable): EntityIterable = ListEntityIterable { val r = right.toHashSet(); filter { it !in r } }
    fun concat(right: EntityIterable): EntityIterable = ListEntityIterable { toList() + right }
    fun distinct(): EntityIterable = ListEntityIterable { toList().distinct() }
}

/** An iterable over entities computed on each iteration. */
open class ListEntityIterable(private val compute: () -> List<Entity>) : jetbrains.exodus.entitystore.iterate.EntityIterableBase() {
    override fun compute(): List<Entity> = compute.invoke()
}

/** Dispatches the changes of committing transactions to listeners registered per entity type. */
open class TransientChangesMultiplexer {
    init { all.add(this) }
    companion object { val all = CopyOnWriteArrayList<TransientChangesMultiplexer>() }
    val listeners = CopyOnWriteArrayList<Pair<String, EntityChangeListener>>()
    fun addListener(entityType: String, listener: EntityChangeListener) { listeners.add(entityType to listener) }
    fun removeListener(entityType: String, listener: EntityChangeListener) { listeners.remove(entityType to listener) }
}

/** Called inside the committing transaction, before its changes are made visible to others. */
interface EntityChangeListener {
    fun added(entity: Entity)
    fun updated(old: Entity, current: Entity)
    fun removed(old: Entity)
}
