package jetbrains.youtrack.gaprest.db

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.GapDeserializer
import jetbrains.gap.resource.GapSerializer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import kotlinx.dnq.XdEntity

/**
 * A REST object backed by a stored entity. Read from a request it is a reference holding only
 * the [id]; `find()` resolves it.
 */
@JsonSerialize(using = GapSerializer::class)
@JsonDeserialize(using = GapDeserializer::class)
abstract class DatabaseEntity<T : XdEntity> {
    lateinit var entity: Entity

    /**
     * False for an object read from a request until its entity is set.
     */
    internal val isResolved: Boolean get() = ::entity.isInitialized

    /**
     * Once resolved, the id comes from the entity and the stored field is ignored.
     */
    var id: String? = null
        get() = if (isResolved) entity.toIdString() else field

    abstract val xdEntity: T

    open fun canAccess(): Boolean = xdEntity.isAccessible(Operation.READ)

    /**
     * Defaults to the same check as canAccess.
     */
    open fun isAccessible(): Boolean = canAccess()
}

/** Wraps stored entities as REST objects. */
object XodusDatabase {
    /**
     * Needs a no-argument constructor callable from here. The entity is set before the object is
     * returned.
     */
    fun <T : DatabaseEntity<*>> wrap(clazz: Class<T>, entity: Entity): T =
        clazz.getDeclaredConstructor().newInstance().also { it.entity = entity }
}
