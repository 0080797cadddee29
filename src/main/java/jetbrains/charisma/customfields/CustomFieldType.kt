package jetbrains.charisma.customfields

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.customfields.persistence.fields.XdVersionField
import jetbrains.charisma.customfields.complex.user.multiUserFieldType
import jetbrains.charisma.customfields.complex.user.singleUserFieldType
import jetbrains.charisma.customfields.simple.date.dateFieldType
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/**
 * The kind of a custom field. An issue keeps a field's value under the prototype's name:
 * in links for entity values, in a property for simple ones.
 */
abstract class CustomFieldType(val typeName: String) {
    override fun toString() = typeName

    companion object {
        val all: List<CustomFieldType> by lazy {
            listOf(enumFieldType, multiEnumFieldType, stateFieldType, versionFieldType, multiVersionFieldType, groupFieldType,
                    singleUserFieldType, multiUserFieldType, dateFieldType, integerFieldType, periodFieldType, stringFieldType)
        }

        fun byName(typeName: String): CustomFieldType = all.firstOrNull { it.typeName == typeName }
                ?: throw IllegalArgumentException("unknown custom field type $typeName")
    }
}

/** Values are entities of [valueType], linked from the issue. */
open class EntityFieldType<T : XdEntity>(typeName: String, val valueType: XdEntityType<T>, val isMultiValue: Boolean) : CustomFieldType(typeName)

/** Values are plain values, kept in an issue property. */
open class SimpleFieldType(typeName: String) : CustomFieldType(typeName)

val enumFieldType = EntityFieldType("enum", XdEnumField, false)
val multiEnumFieldType = EntityFieldType("enum[*]", XdEnumField, true)
val stateFieldType = EntityFieldType("state", XdStateField, false)
val versionFieldType = EntityFieldType("version", XdVersionField, false)
val multiVersionFieldType = EntityFieldType("version[*]", XdVersionField, true)
val groupFieldType = EntityFieldType("group", XdUserGroup, false)
/** Integer values (Int). */
val integerFieldType = SimpleFieldType("integer")
/** Periods in minutes (Long). */
val periodFieldType = SimpleFieldType("period")
val stringFieldType = SimpleFieldType("string")
