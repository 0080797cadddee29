// Stand-in for the REST resource library (not the real one): only what this module calls, written from its callers.
package jetbrains.gap.resource.components

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** Builds the sub-resource that serves a read-only collection property of [P]. */
interface ReadOnlyResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KProperty1<P, V>, filter: ((P, Any?) -> Boolean)?): Any
}

/** POST handler: checks update access, checks the posted type, applies it. */
interface EditComponent<T : Entity> {
    val baseType: KClass<out T>

    fun assertUpdateAccess()

    fun post(entity: Entity?): Entity {
        assertUpdateAccess()
        if (!baseType.isInstance(entity)) throw BadRequestException("Expected ${baseType.simpleName}")
        return doApply(baseType.java.cast(entity))
    }

    fun doApply(entity: T): T
}
