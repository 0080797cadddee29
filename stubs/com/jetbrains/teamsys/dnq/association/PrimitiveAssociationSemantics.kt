// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object PrimitiveAssociationSemantics {
    /** The stored property, or [nullValue] when the entity is null or the property unset. */
    @JvmStatic
    fun <T> get(entity: Entity?, propertyName: String, type: Class<T>, nullValue: T?): Any? =
        entity?.getProperty(propertyName)?.let { type.cast(it) } ?: nullValue
}
