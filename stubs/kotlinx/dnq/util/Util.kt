// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.ListEntityIterable
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdPropertyDelegate
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.lang.reflect.Modifier
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaField

private val delegates = ConcurrentHashMap<KProperty1<*, *>, Optional<XdPropertyDelegate>>()

/** The entity delegate behind a property (read from a wrapper of a blank entity), null for a plain getter. */
fun KProperty1<*, *>.xdDelegate(): XdPropertyDelegate? {
    delegates[this]?.let { return it.orElse(null) }
    val field = javaField?.apply { isAccessible = true }
    val static = field != null && Modifier.isStatic(field.modifiers)
    // an abstract owner is read through a loaded concrete subclass; until one is loaded nothing is cached
    val owner = if (field == null || static) null else XdEntityType.concreteClass(field.declaringClass) ?: return null
    val delegate = runCatching {
        field!!.get(owner?.getConstructor(Entity::class.java)?.newInstance(PersistentEntity(TransientEntityStore.persistentStore, PersistentEntityId(-1, -1))))
    }.getOrNull() as? XdPropertyDelegate
    delegates[this] = Optional.ofNullable(delegate)
    return delegate
}

/** The DB name of a property: the delegate's, else the Kotlin name. */
fun KProperty1<*, *>.getDBName(): String = xdDelegate()?.dbName ?: name

val KProperty1<*, *>.dbName: String get() = getDBName()

/** The entity type a link property (or a getter returning an entity or a query) leads to. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> KProperty1<*, *>.targetType(): XdEntityType<T> {
    xdDelegate()?.linkType?.let { return it as XdEntityType<T> }
    val t = returnType.let { if (it.classifier == XdQuery::class || (it.classifier as? KClass<*>)?.java?.let { c -> XdQuery::class.java.isAssignableFrom(c) } == true) it.arguments[0].type!! else it }
    val cls = (t.classifier as KClass<*>).java
    return XdEntityType.companionOf(cls) as? XdEntityType<T> ?: throw IllegalArgumentException("$this does not lead to an entity type")
}

private val session get() = TransientEntityStore.threadSession

/** Whether the property or link changed in the current transaction. */
fun <R : XdEntity> R.hasChanges(property: KProperty1<R, *>): Boolean = session?.hasChanges(entity.id, property.getDBName()) ?: false

fun <R : XdEntity, T : XdEntity> R.getAddedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
    XdQueryImpl(property.targetType(), ListEntityIterable { session?.addedLinks(entity.id, property.getDBName()) ?: emptyList() })

fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: KProperty1<R, XdQuery<T>>): XdQuery<T> =
    XdQueryImpl(property.targetType(), ListEntityIterable { session?.removedLinks(entity.id, property.getDBName()) ?: emptyList() })
