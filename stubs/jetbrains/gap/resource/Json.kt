// Stand-in for the REST resource library (not the real one): only what this module calls, written from its callers.
package jetbrains.gap.resource

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.BeanProperty
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.ContextualDeserializer
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.pojo.CustomTypeId
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaType
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter

/** The `$type` of a REST class: its [CustomTypeId] or its simple name. */
fun typeId(c: Class<*>): String = c.getAnnotation(CustomTypeId::class.java)?.id ?: c.simpleName

private fun call(o: Any, method: String): Any? =
    o.javaClass.methods.firstOrNull { it.name == method && it.parameterCount == 0 }?.invoke(o)

private fun isStored(o: Any): Boolean =
    generateSequence<Class<*>>(o.javaClass) { it.superclass }.any { c ->
        c.name == "kotlinx.dnq.XdEntity" || c.interfaces.any { it.name == "jetbrains.exodus.entitystore.Entity" }
    }

/**
 * Writes `$type`, `id` and, if the object is accessible, its public properties; a stored object
 * (one with an `xdEntity`) nested in another one is written as a reference (`$type` and `id`).
 */
class GapSerializer : JsonSerializer<Any>() {
    override fun serialize(value: Any, gen: JsonGenerator, provider: SerializerProvider) {
        val depth = provider.getAttribute(this) as Int? ?: 0
        gen.writeStartObject()
        gen.writeStringField("\$type", typeId(value.javaClass))
        call(value, "getId")?.let { gen.writeStringField("id", it.toString()) }
        val reference = depth > 0 && value.javaClass.methods.any { it.name == "getXdEntity" }
        if (!reference && call(value, "isAccessible") != false) {
            provider.setAttribute(this, depth + 1)
            for (prop in value::class.memberProperties) {
                if (prop.visibility != KVisibility.PUBLIC || prop.isLateinit || prop.name == "id" || prop.name == "isAccessible") continue
                if (prop.javaGetter?.isAnnotationPresent(JsonIgnore::class.java) == true) continue
                prop.isAccessible = true
                val v = prop.getter.call(value)
                if (v != null && isStored(v)) continue
                provider.defaultSerializeField(prop.name, v, gen)
            }
            provider.setAttribute(this, depth)
        }
        gen.writeEndObject()
    }
}

/**
 * Reads a REST object of the declared class (or of the subclass named by `$type`): sets the sent
 * fields through setters, backing fields or [DelegateProvider] values, and records them as provided.
 */
class GapDeserializer(private val type: Class<*>? = null) : JsonDeserializer<Any>(), ContextualDeserializer {
    override fun createContextual(ctxt: DeserializationContext, property: BeanProperty?) =
        GapDeserializer(ctxt.contextualType?.rawClass ?: type)

    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Any {
        val node: JsonNode = ctxt.readTree(p)
        val base = type ?: throw ctxt.instantiationException(Any::class.java, "no target type")
        val cls = resolve(base, node.get("\$type")?.asText())
        if (Modifier.isAbstract(cls.modifiers)) throw ctxt.instantiationException(cls, "unknown \$type")
        val obj = cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        val props = cls.kotlin.memberProperties.associateBy { it.name }
        for ((name, json) in node.fields()) {
            val prop = props[name] ?: continue
            val value: Any? = ctxt.readTreeAsValue(json, ctxt.typeFactory.constructType(prop.returnType.javaType))
            if (prop is KMutableProperty1 && prop.visibility == KVisibility.PUBLIC) {
                @Suppress("UNCHECKED_CAST")
                (prop as KMutableProperty1<Any, Any?>).set(obj, value)
            } else {
                prop.javaField?.takeIf { it.name == name }?.let { it.isAccessible = true; it.set(obj, value) }
            }
            if (obj is DelegateProvider<*>) obj.provide(name, value)
        }
        return obj
    }

    companion object {
        private val subtypes = ConcurrentHashMap<Class<*>, Map<String, Class<*>>>()

        fun resolve(base: Class<*>, id: String?): Class<*> {
            if (id == null || id == typeId(base)) return base
            return subtypes.getOrPut(base) {
                val scanner = ClassPathScanningCandidateComponentProvider(false)
                scanner.addIncludeFilter(AssignableTypeFilter(base))
                scanner.findCandidateComponents(base.packageName.substringBefore('.')).map { Class.forName(it.beanClassName) }.associateBy(::typeId)
            }[id] ?: base
        }
    }
}
