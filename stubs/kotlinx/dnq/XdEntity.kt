// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.ListEntityIterable
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.lang.reflect.Constructor
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.properties.ReadOnlyProperty

/** Typed wrapper of one entity; equal to any wrapper of the same entity. */
open class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isRemoved: Boolean get() = entity.isRemoved
    open fun delete() { entity.delete() }

    override fun equals(other: Any?) = other is XdEntity && other.entity.id == entity.id
    override fun hashCode() = entity.id.hashCode()
    override fun toString() = "${javaClass.simpleName}[${entity.id}]"

    // the value forms of the filter { } DSL
    infix fun String?.eq(that: String?): Boolean = this == that
    infix fun String?.ne(that: String?): Boolean = this != that
    infix fun <E : XdEntity> E?.eq(that: E?): Boolean = this == that
}

/** Descriptor and factory of one entity type; usually the companion object of the entity class. */
abstract class XdEntityType<T : XdEntity>(entityType: String?) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<T> = (javaClass.enclosingClass?.takeIf { XdEntity::class.java.isAssignableFrom(it) } ?: typeArgument(javaClass)) as Class<T>
    val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")

    init {
        types.putIfAbsent(this.entityType, this)
        var sup: Class<*>? = entityClass.superclass
        while (sup != null && sup != XdEntity::class.java) {
            val superType = companionOf(sup)
            if (superType != null) {
                TransientEntityStore.persistentStore.setSuperType(this.entityType, superType.entityType)
                break
            }
            sup = sup.superclass
        }
    }

    /** Wraps with the most specific known entity class for the entity's type. */
    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T {
        val cls = types[entity.type]?.entityClass?.takeIf { entityClass.isAssignableFrom(it) } ?: entityClass
        return constructors.getOrPut(cls) { cls.getConstructor(Entity::class.java) }.newInstance(entity) as T
    }

    fun new(init: T.() -> Unit = {}): T = wrap(TransientEntityStore.writableSession().newEntity(entityType)).apply(init)

    fun all(): XdQuery<T> = XdQueryImpl(this, ListEntityIterable { TransientEntityStore.persistentStore.getAll(entityType) })

    override fun toString() = entityType

    companion object {
        private val types = ConcurrentHashMap<String, XdEntityType<*>>()
        private val constructors = ConcurrentHashMap<Class<*>, Constructor<*>>()

        fun forType(type: String): XdEntityType<*>? = types[type]

        /** [cls] itself if it can be instantiated, else a known concrete entity class extending it. */
        fun concreteClass(cls: Class<*>): Class<*>? = if (!Modifier.isAbstract(cls.modifiers)) cls
            else types.values.map { it.entityClass }.firstOrNull { cls.isAssignableFrom(it) && !Modifier.isAbstract(it.modifiers) }

        fun companionOf(cls: Class<*>): XdEntityType<*>? =
            runCatching { cls.getDeclaredField("Companion").apply { isAccessible = true }.get(null) as? XdEntityType<*> }.getOrNull()

        @Suppress("UNCHECKED_CAST")
        fun <T : XdEntity> wrapAs(entity: Entity, cls: Class<T>): T {
            val type = forType(entity.type) ?: companionOf(cls) ?: throw IllegalArgumentException("no entity type for $cls")
            return type.wrap(entity) as T
        }

        private fun typeArgument(cls: Class<*>): Class<*> {
            var t: Type? = cls.genericSuperclass
            while (t != null) {
                if (t is ParameterizedType) (t.actualTypeArguments[0] as? Class<*>)?.let { return it }
                t = ((t as? ParameterizedType)?.rawType as? Class<*> ?: t as? Class<*>)?.genericSuperclass
            }
            throw IllegalStateException("cannot tell the entity class of $cls")
        }
    }
}

/** Entity type whose name is the class name without the "Xd" prefix unless given. */
abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null) : XdEntityType<T>(entityType)

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    val name: String get() = entity.getProperty("name") as String
    override fun toString() = name
}

abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String? = null) : XdNaturalEntityType<T>(entityType) {
    /** `val OPEN by enumValue("OPEN")`: the entity with that name, created on first use. */
    protected fun enumValue(name: String): ReadOnlyProperty<Any?, T> = ReadOnlyProperty { _, _ -> find(name) ?: create(name) }

    private fun find(name: String): T? = TransientEntityStore.persistentStore.getAll(entityType).firstOrNull { it.getProperty("name") == name }?.let { wrap(it) }

    @Synchronized
    private fun create(name: String): T {
        val session = TransientEntityStore.threadSession
        if (session != null && !session.isReadonly) return find(name) ?: new { entity.setProperty("name", name) }
        // outside a write transaction the value is committed by a transaction of its own
        thread { TransientEntityStore.transactional { find(name) ?: new { entity.setProperty("name", name) } } }.join()
        return find(name) ?: throw IllegalStateException("cannot create $entityType $name")
    }
}

inline fun <reified T : XdEntity> Entity.toXd(): T = XdEntityType.wrapAs(this, T::class.java)
