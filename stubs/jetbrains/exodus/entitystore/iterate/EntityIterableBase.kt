// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableHandle
import jetbrains.exodus.entitystore.EntityIterator

abstract class EntityIterableBase : EntityIterable {
    val handle = EntityIterableHandle()
    protected abstract fun compute(): List<Entity>
    override fun iterator(): EntityIterator = object : EntityIterator {
        val it = compute().iterator()
        override fun hasNext() = it.hasNext()
        override fun next() = it.next()
        override fun nextId() = it.next().id
    }
    /** Counts; a count of committed data only is kept in the store's cache until the next commit. */
    override fun size(): Long {
        val cache = TransientEntityStore.persistentStore.entityIterableCache
        val version = cache.version
        return compute().size.toLong().also {
            if (TransientEntityStore.threadSession?.changedIds().isNullOrEmpty()) cache.setCachedCount(handle, it, version)
        }
    }
}
