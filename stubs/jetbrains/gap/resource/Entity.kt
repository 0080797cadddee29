// Stand-in for the REST resource library (not the real one): only what this module calls, written from its callers.
package jetbrains.gap.resource

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize

/** Base of REST objects: an id plus an access check; read and written by [GapSerializer]/[GapDeserializer]. */
@JsonSerialize(using = GapSerializer::class)
@JsonDeserialize(using = GapDeserializer::class)
abstract class Entity {
    abstract val id: String
    abstract val isAccessible: Boolean
}

/** Marks a JAX-RS resource class serving objects of type [T]. */
interface Resource<T>

@Target(AnnotationTarget.CLASS)
annotation class SecondarySerializer
