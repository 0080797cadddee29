// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.ListEntityIterable
import jetbrains.exodus.query.*
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.targetType
import kotlinx.dnq.util.xdDelegate
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS, AnnotationTarget.TYPE)
annotation class DnqFilterDsl

/** Matches nothing; the neutral start of an `or` chain. */
object None : NodeBase() {
    override fun matches(entity: Entity) = false
}

/** A condition evaluated by calling Kotlin code on each entity (plain getters, filter { }). */
class EntityPredicate(val description: String, val test: (Entity) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(entity)
    override fun toString() = description
}

class SortByKey(val description: String, val keyOf: (Entity) -> Any?, ascending: Boolean) : Sort(null, ascending) {
    override fun key(entity: Entity) = keyOf(entity).let { if (it is XdEntity) it.entity else it }
}

private fun Entity.wrapped(): XdEntity = XdEntityType.forType(type)?.wrap(this) ?: throw IllegalStateException("no entity class for type $type")

@Suppress("UNCHECKED_CAST")
private fun KProperty1<*, *>.valueOf(entity: Entity): Any? = (this as KProperty1<Any, Any?>).get(entity.wrapped())

private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) compareStored(a, b) == 0 else a == b

private fun KProperty1<*, *>.isStored() = xdDelegate() != null
private fun KProperty1<*, *>.isLink() = xdDelegate()?.linkType != null

// ---- node builders

infix fun <T, R> KProperty1<T, R?>.eq(value: R?): NodeBase = when {
    !isStored() -> EntityPredicate("$name == $value") { same(valueOf(it), value) }
    isLink() -> LinkEqual(getDBName(), (value as XdEntity?)?.entity)
    else -> PropertyEqual(getDBName(), value as Comparable<*>?)
}

infix fun <T, R> KProperty1<T, R?>.ne(value: R?): NodeBase = Not(eq(value))

private fun KProperty1<*, *>.compare(op: String, value: Any?, test: (Int) -> Boolean): NodeBase =
    EntityPredicate("$name $op $value") { e ->
        val v = if (isStored()) e.getProperty(getDBName()) else valueOf(e)
        v != null && value != null && test(compareStored(v, value))
    }

infix fun <T, R> KProperty1<T, R?>.gt(value: R): NodeBase = compare(">", value) { it > 0 }
infix fun <T, R> KProperty1<T, R?>.ge(value: R): NodeBase = compare(">=", value) { it >= 0 }
infix fun <T, R> KProperty1<T, R?>.le(value: R): NodeBase = compare("<=", value) { it <= 0 }

infix fun NodeBase.and(that: NodeBase): NodeBase = And(this, that)
infix fun NodeBase.or(that: NodeBase): NodeBase = if (this === None) that else if (that === None) this else Or(this, that)

/** The to-many link holds [value]. */
infix fun <T, R : XdEntity> KProperty1<T, XdQuery<R>>.contains(value: R?): NodeBase =
    if (isLink()) LinkEqual(getDBName(), value?.entity)
    else EntityPredicate("$name contains $value") { (valueOf(it) as XdQuery<*>).contains(value) }

/** The to-one link leads to an entity matching [node]. */
infix fun <T, R : XdEntity> KProperty1<T, R?>.matches(node: NodeBase): NodeBase =
    if (isLink()) LinksEqualDecorator(getDBName(), node, targetType<R>().entityType)
    else EntityPredicate("$name matches $node") { e -> (valueOf(e) as XdEntity?)?.let { node.matches(it.entity) } ?: false }

/** The to-many link is empty. */
fun <T, R : XdEntity> KProperty1<T, XdQuery<R>>.isEmpty(): NodeBase =
    if (isLink()) LinkEqual(getDBName(), null) else EntityPredicate("$name is empty") { (valueOf(it) as XdQuery<*>).isEmpty() }

// ---- queries

fun <T : XdEntity> XdEntityType<T>.all(): XdQuery<T> = all()

private fun <T : XdEntity> XdQuery<T>.with(iterable: EntityIterable): XdQuery<T> = XdQueryImpl(entityType, iterable)

fun <T : XdEntity> XdEntityType<out T>.query(node: NodeBase): XdQuery<T> = XdQueryImpl(this, TreeKeepingEntityIterable(null, entityType, node))

/** Restricts the query by [node], or reorders it for a sort node. */
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = with(TreeKeepingEntityIterable(entityIterable, entityType.entityType, node))

fun <T : XdEntity> XdEntityType<out T>.filter(clause: T.(T) -> Boolean): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.filter(clause: T.(T) -> Boolean): XdQuery<T> =
    query(EntityPredicate("filter") { val x = entityType.wrap(it); x.clause(x) })

fun <T : XdEntity> XdEntityType<out T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this, ListEntityIterable { emptyList() })

fun <T : XdEntity> XdEntityType<out T>.queryOf(vararg elements: T?): XdQuery<T> =
    XdQueryImpl(this, ListEntityIterable { elements.mapNotNull { it?.entity }.distinct() })

/** Wraps entities as a typed query, keeping their order. */
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType, this as? EntityIterable ?: ListEntityIterable { toList() })

/** Stable: the last sortedBy of a chain is the primary key. */
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> =
    query(if (isStoredProperty(property)) SortByProperty(null, property.getDBName(), asc) else SortByKey(property.name, { property.valueOf(it) }, asc))

private fun isStoredProperty(p: KProperty1<*, *>) = p.isStored() && !p.isLink()

fun <T : XdEntity, S : XdEntity> XdQuery<T>.sortedBy(link: KProperty1<T, S?>, property: KProperty1<S, *>, asc: Boolean = true): XdQuery<T> =
    query(if (link.isLink() && isStoredProperty(property)) SortByLinkProperty(null, link.targetType<S>().entityType, property.getDBName(), link.getDBName(), asc)
    else SortByKey("${link.name}.${property.name}", { e -> (link.valueOf(e) as XdEntity?)?.let { property.valueOf(it.entity) } }, asc))

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity, S : XdEntity> XdQuery<T>.sortedBy(klass: KClass<T>, link: KProperty1<T, S?>, linkClass: KClass<S>, property: KProperty1<S, *>, asc: Boolean): XdQuery<T> =
    sortedBy(link, property, asc)

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> =
    XdQueryImpl(property.targetType<T>(), ListEntityIterable { entityIterable.mapNotNull { (property.valueOf(it) as XdEntity?)?.entity }.distinct() })

fun <S : XdEntity, T : XdEntity> XdQuery<S>.flatMapDistinct(property: KProperty1<S, XdQuery<T>>): XdQuery<T> =
    XdQueryImpl(property.targetType<T>(), ListEntityIterable { entityIterable.flatMap { (property.valueOf(it) as XdQuery<*>).entityIterable }.distinct() })

fun <T : XdEntity> XdQuery<*>.flatMapDistinct(linkName: String, entityType: XdEntityType<T>): XdQuery<T> =
    XdQueryImpl(entityType, ListEntityIterable { entityIterable.flatMap { it.getLinks(linkName) }.distinct() })

/** Concatenation in order (duplicates kept). */
operator fun <T : XdEntity> XdQuery<T>.plus(that: XdQuery<T>): XdQuery<T> = with(entityIterable.concat(that.entityIterable))
infix fun <T : XdEntity> XdQuery<T>.union(that: XdQuery<T>): XdQuery<T> = with(entityIterable.union(that.entityIterable))
infix fun <T : XdEntity> XdQuery<T>.intersect(that: XdQuery<T>): XdQuery<T> = with(entityIterable.intersect(that.entityIterable))
infix fun <T : XdEntity> XdQuery<T>.exclude(that: XdQuery<T>): XdQuery<T> = with(entityIterable.minus(that.entityIterable))
infix fun <T : XdEntity> XdQuery<T>.exclude(entity: T): XdQuery<T> = with(ListEntityIterable { entityIterable.filter { it != entity.entity } })
fun <T : XdEntity> XdQuery<T>.distinct(): XdQuery<T> = with(entityIterable.distinct())
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = with(ListEntityIterable { entityIterable.drop(n) })

// ---- reading

operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entityIterable.contains(entity.entity)
fun XdQuery<*>?.isEmpty(): Boolean = this == null || entityIterable.isEmpty
fun XdQuery<*>?.isNotEmpty(): Boolean = !isEmpty()
fun XdQuery<*>.size(): Int = entityIterable.size().toInt()
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { entityType.wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("query of ${entityType.entityType} is empty")
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
