// Stand-in for the REST resource library (not the real one): only what this module calls, written from its callers.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import jetbrains.gap.resource.GapDeserializer
import jetbrains.gap.resource.GapSerializer
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** REST object whose fields remember whether they were sent ([provides]). */
@JsonSerialize(using = GapSerializer::class)
@JsonDeserialize(using = GapDeserializer::class)
abstract class DelegateProvider<T> {
    /** Values of the fields that were set, by field name. */
    internal val values = HashMap<String, Any?>()

    fun provides(property: KProperty<*>): Boolean = property.name in values

    internal fun provide(name: String, value: Any?) { values[name] = value }

    abstract fun getId(): String

    abstract fun isAccessible(): Boolean
}

class FieldDelegate<V>(private val default: V) : ReadWriteProperty<DelegateProvider<*>, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>): V =
        if (property.name in thisRef.values) thisRef.values[property.name] as V else default

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V) = thisRef.provide(property.name, value)
}

fun string(): FieldDelegate<String?> = FieldDelegate(null)
fun integer(): FieldDelegate<Int> = FieldDelegate(0)
fun boolean(): FieldDelegate<Boolean> = FieldDelegate(false)
fun <V> nullableDelegate(): FieldDelegate<V?> = FieldDelegate(null)

/** A field computed on the server; a value sent in a request wins over the computation. */
class ReadOnlyDelegate<V>(val factory: ReadOnlyResourceFactory<*, *>?, private val compute: () -> V) : ReadOnlyProperty<Any, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any, property: KProperty<*>): V =
        if (thisRef is DelegateProvider<*> && property.name in thisRef.values) thisRef.values[property.name] as V else compute()
}

fun <V> readOnlyDelegate(factory: ReadOnlyResourceFactory<*, *>? = null, compute: () -> V) = ReadOnlyDelegate(factory, compute)
