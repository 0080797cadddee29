// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityChangeListener
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** Told of each added, updated and removed entity of its type when a transaction commits. */
interface XdEntityListener<T : XdEntity> {
    /**
     * Only sync callbacks here; the library's interface also has async ones.
     */
    fun addedSync(added: T) {}
    fun updatedSync(old: T, current: T) {}
    fun removedSync(removed: T) {}
}

private class Adapter<T : XdEntity>(val type: XdEntityType<T>, val listener: XdEntityListener<T>) : EntityChangeListener {
    override fun added(entity: Entity) = listener.addedSync(type.wrap(entity))
    override fun updated(old: Entity, current: Entity) = listener.updatedSync(type.wrap(old), type.wrap(current))
    override fun removed(old: Entity) = listener.removedSync(type.wrap(old))
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    addListener(entityType.entityType, Adapter(entityType, listener))
