// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq.query

import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

// the plain (non-extension) forms of the query functions

fun <T : XdEntity> emptyQuery(entityType: XdEntityType<out T>): XdQuery<T> = entityType.emptyQuery()
fun <T : XdEntity> query(entityType: XdEntityType<out T>, node: NodeBase): XdQuery<T> = entityType.query(node)
fun <T : XdEntity> queryOf(entityType: XdEntityType<out T>, vararg elements: T?): XdQuery<T> = entityType.queryOf(*elements)
fun <T, R> eq(property: KProperty1<T, R?>, value: R?): NodeBase = property.eq(value)

val XdQuery<*>.isEmpty: Boolean get() = isEmpty()
val XdQuery<*>.isNotEmpty: Boolean get() = isNotEmpty()
