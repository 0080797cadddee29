// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** An ordered, lazily evaluated set of entities of one type; operations return new queries. */
interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<out T>
    val entityIterable: EntityIterable
}

/** A to-many link of one entity. */
interface XdMutableQuery<T : XdEntity> : XdQuery<T> {
    fun add(value: T)
    fun remove(value: T)
}

class XdQueryImpl<T : XdEntity>(override val entityType: XdEntityType<out T>, override val entityIterable: EntityIterable) : XdQuery<T>

class XdLinksQuery<T : XdEntity>(override val entityType: XdEntityType<T>, val owner: Entity, val linkName: String) : XdMutableQuery<T> {
    override val entityIterable: EntityIterable get() = owner.getLinks(linkName)
    override fun add(value: T) { owner.addLink(linkName, value.entity) }
    override fun remove(value: T) { owner.deleteLink(linkName, value.entity) }
}
