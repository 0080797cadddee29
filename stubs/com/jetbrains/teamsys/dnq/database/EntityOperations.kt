// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity

object EntityOperations {
    @JvmStatic
    fun isRemoved(entity: Entity?): Boolean = entity == null || entity.isRemoved
}
