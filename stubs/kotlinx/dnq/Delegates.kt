// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package kotlinx.dnq

import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdLinksQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What the query builders learn from a delegated entity property. */
interface XdPropertyDelegate {
    val dbName: String?
    /** target type for links, null for plain properties */
    val linkType: XdEntityType<*>?
}

class XdProp<T>(override val dbName: String?, private val default: T) : ReadWriteProperty<XdEntity, T>, XdPropertyDelegate {
    override val linkType: XdEntityType<*>? get() = null
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T = (thisRef.entity.getProperty(dbName ?: property.name) ?: default) as T
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        if (value == null) thisRef.entity.deleteProperty(name) else thisRef.entity.setProperty(name, value as Comparable<*>)
    }
}

class XdLink<T : XdEntity>(override val linkType: XdEntityType<T>, override val dbName: String?) : ReadWriteProperty<XdEntity, T?>, XdPropertyDelegate {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T? = thisRef.entity.getLink(dbName ?: property.name)?.let { linkType.wrap(it) }
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        thisRef.entity.setLink(dbName ?: property.name, value?.entity)
    }
}

class XdLinks<T : XdEntity>(override val linkType: XdEntityType<T>, override val dbName: String?) : ReadOnlyProperty<XdEntity, XdMutableQuery<T>>, XdPropertyDelegate {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): XdMutableQuery<T> = XdLinksQuery(linkType, thisRef.entity, dbName ?: property.name)
}

/** A stored property; non-null String/Int/Long/Boolean read as "", 0, 0L, false while unset. */
inline fun <reified T> xdProp(dbName: String? = null): ReadWriteProperty<XdEntity, T> = XdProp(dbName, defaultValue<T>())

@PublishedApi
@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> defaultValue(): T = if (null is T) null as T else when (T::class) {
    String::class -> ""
    Int::class -> 0
    Long::class -> 0L
    Boolean::class -> false
    else -> throw IllegalArgumentException("no default for ${T::class}")
} as T

fun <T : XdEntity> xdLink(type: XdEntityType<T>, dbName: String? = null): ReadWriteProperty<XdEntity, T?> = XdLink(type, dbName)

fun <T : XdEntity> xdLinks(type: XdEntityType<T>, dbName: String? = null): ReadOnlyProperty<XdEntity, XdMutableQuery<T>> = XdLinks(type, dbName)
