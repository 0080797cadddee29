package jetbrains.charisma.customfields

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.customfields.persistence.fields.XdVersionField
import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.simple.date.dateFieldType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * The kind of a custom field. An issue keeps a field's value under the prototype's name:
 * in links for entity values, in a property for simple ones.
 */
abstract class CustomFieldType(val typeName: String) {
    /**
     * A type name ending in "[*]" marks a multi-value field: "enum[*]" and "user[*]" are
     * multi-value, "enum" and "user" are not.
     */
    val isMultiValue: Boolean get() = typeName.endsWith("[*]")

    /** Sets [value] (an entity, or a plain value) as the field's value in [issue], added to the others for a multi-value field. */
    open fun setValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?): Boolean = when (value) {
        is XdEntity -> true.also { if (isMultiValue) issue.entity.addLink(prototype.name, value.entity) else issue.entity.setLink(prototype.name, value.entity) }
        is Comparable<*> -> true.also { issue.entity.setProperty(prototype.name, value) }
        else -> false
    }

    override fun toString() = typeName

    companion object {
        /**
         * Lazy because every listed type is an instance of a subclass of this class. Building the
         * list while this class initializes could read some of them before they exist.
         */
        val all: List<CustomFieldType> by lazy {
            // Each type name appears once here, so byName finds at most one type.
            listOf(enumFieldType, multiEnumFieldType, stateFieldType, versionFieldType, multiVersionFieldType, groupFieldType,
                    singleUserFieldType, multiUserFieldType, dateFieldType, integerFieldType, periodFieldType, stringFieldType)
        }

        /**
         * An exact, case-sensitive match on the name; an unknown name throws instead of returning
         * null.
         */
        fun byName(typeName: String): CustomFieldType = all.firstOrNull { it.typeName == typeName }
                ?: throw IllegalArgumentException("unknown custom field type $typeName")
    }
}

/** Values are entities of [valueType], linked from the issue. */
open class EntityFieldType<T : XdEntity>(typeName: String, val valueType: XdEntityType<T>) : CustomFieldType(typeName)

/** Values are plain values, kept in an issue property. */
open class SimpleFieldType(typeName: String) : CustomFieldType(typeName)

val enumFieldType = EntityFieldType("enum", XdEnumField)
/**
 * The single- and multi-value enum types share one value type and differ only by the "[*]" suffix.
 */
val multiEnumFieldType = EntityFieldType("enum[*]", XdEnumField)
val stateFieldType = EntityFieldType("state", XdStateField)
val versionFieldType = EntityFieldType("version", XdVersionField)
val multiVersionFieldType = EntityFieldType("version[*]", XdVersionField)
val groupFieldType = EntityFieldType("group", XdUserGroup)
/** Integer values (Int). */
val integerFieldType = SimpleFieldType("integer")
/** Periods in minutes (Long). */
val periodFieldType = SimpleFieldType("period")
val stringFieldType = SimpleFieldType("string")
