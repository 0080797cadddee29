// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.query

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

/** [node] applied to [source] (all entities of [entityType] if null); [tree] is the whole condition tree so far. */
class TreeKeepingEntityIterable(val source: EntityIterable?, val entityType: String, val node: NodeBase) : EntityIterableBase() {
    val tree: NodeBase = if (source is TreeKeepingEntityIterable) And(source.tree, node) else node
    override fun compute(): List<Entity> = node.apply(source?.toList() ?: TransientEntityStore.persistentStore.getAll(entityType))
}
