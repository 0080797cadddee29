// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.ListEntityIterable

object QueryOperations {
    /** All live entities of the type (and its subtypes). */
    @JvmStatic
    fun queryGetAll(entityType: String): EntityIterable = ListEntityIterable { TransientEntityStore.persistentStore.getAll(entityType) }
}
