// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

/** A query-tree node: a condition on one entity, or (for sort nodes) an ordering. */
abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
    /** Applies the node to entities in order: filter nodes keep matching ones, sort nodes reorder. */
    open fun apply(entities: List<Entity>): List<Entity> = entities.filter { matches(it) }
}

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
    override fun apply(entities: List<Entity>) = right.apply(left.apply(entities))
}

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

class Not(val child: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !child.matches(entity)
}

/** Compares stored values; numbers of different kinds compare by value. */
fun compareStored(a: Any?, b: Any?): Int = when {
    a == null || b == null -> (if (a == null) 0 else 1) - (if (b == null) 0 else 1)
    a is Number && b is Number && (a is Double || a is Float || b is Double || b is Float) -> a.toDouble().compareTo(b.toDouble())
    a is Number && b is Number -> a.toLong().compareTo(b.toLong())
    else -> @Suppress("UNCHECKED_CAST") (a as Comparable<Any>).compareTo(b)
}

class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name).let { if (it == null || value == null) it == value else compareStored(it, value) == 0 }
}

/** min <= value <= max; a null bound is open. */
class PropertyRange<T : Comparable<T>>(val propertyName: String, val min: T?, val max: T?) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val v = entity.getProperty(propertyName) ?: return false
        return (min == null || compareStored(v, min) >= 0) && (max == null || compareStored(v, max) <= 0)
    }
}

class PropertyContains(val propertyName: String, val value: String, val ignoreCase: Boolean) : NodeBase() {
    override fun matches(entity: Entity) = (entity.getProperty(propertyName) as? String)?.contains(value, ignoreCase) == true
}

/** Link [name] points to [target]; with a null target, the link is empty. */
class LinkEqual(val name: String, val target: Entity?) : NodeBase() {
    val toId: EntityId get() = requireNotNull(target) { "LinkEqual($name) to nothing has no target id" }.id
    override fun matches(entity: Entity) =
        if (target == null) entity.getLinks(name).isEmpty else entity.getLinks(name).contains(target)
}

class LinkNotNull(val name: String) : NodeBase() {
    override fun matches(entity: Entity) = !entity.getLinks(name).isEmpty
}

/** Some target of link [linkName] (of type [linkEntityType]) satisfies [decorated]. */
class LinksEqualDecorator(val linkName: String, val decorated: NodeBase, val linkEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(linkName).any { decorated.matches(it) }
}

/** A stable sort of the input (or of what [source] keeps of it); applied last, its key becomes the primary one. */
abstract class Sort(val source: NodeBase?, val ascending: Boolean) : NodeBase() {
    abstract fun key(entity: Entity): Any?
    override fun matches(entity: Entity) = source?.matches(entity) ?: true
    override fun apply(entities: List<Entity>): List<Entity> {
        val cmp = Comparator<Entity> { a, b -> compareStored(key(a), key(b)) }
        return (source?.apply(entities) ?: entities).sortedWith(if (ascending) cmp else cmp.reversed())
    }
}

class SortByProperty(source: NodeBase?, val propertyName: String, ascending: Boolean) : Sort(source, ascending) {
    override fun key(entity: Entity) = entity.getProperty(propertyName)
}

class SortByLinkProperty(source: NodeBase?, val linkEntityType: String, val propertyName: String, val linkName: String, ascending: Boolean) : Sort(source, ascending) {
    override fun key(entity: Entity) = entity.getLink(linkName)?.getProperty(propertyName)
}
