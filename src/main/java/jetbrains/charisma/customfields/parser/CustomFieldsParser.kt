/*
 * Holds the base of custom search fields, the empty custom field value, two tree keys registered
 * as Spring beans, and getters that fetch tree keys by bean name.
 */
package jetbrains.charisma.customfields.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/** A custom field as a search field. */
abstract class BaseCustomField : BaseField() {
    abstract val prototype: XdCustomFieldPrototype
    override val customFieldPrototype: Entity? get() = prototype.entity

    /** Projects where the field is private to a group the user is not in (so its values cannot be searched there). */
    fun getPrivateProjects(value: IFieldValue<*>? = null, context: ISearchContext? = null): Collection<XdProject>? {
        // The user comes from the search context when one is given, else it is the logged-in user.
        // A project counts as private only when its field has a visibleTo group that excludes the
        // user; with no group, the field is visible there.
        val user = context?.currentUser ?: getLoggedInUser()
        return XdProjectCustomField.query(XdProjectCustomField::prototype eq prototype).asSequence()
            .filter { it.visibleTo?.hasMember(user) == false }.map { it.project }.toList()
    }
}

/** "No value" of a custom field, e.g. "Unassigned". */
class EmptyCustomFieldValue(name: String, private val owner: IField?, private val matchingStart: Int = 0, shouldSuggest: Boolean = true) :
    EntityFieldValue<String?>(null, name, null, shouldSuggest) {
    /**
     * Bound to its field, so CustomFieldFilter's fallback check compares it with the field
     * searched.
     */
    override val aloneField: IField? get() = owner
    override val isPrimary get() = matchingStart == 0
    /**
     * Equal by name and owning field, ignoring the match start, so the per-word entries the
     * installer makes from one text are all equal.
     */
    override fun equals(other: Any?) = other is EmptyCustomFieldValue && other.name == name && other.owner == owner
    override fun hashCode() = name.hashCode()
}

@Component("openRangeTreeKey")
class OpenRangeTreeKey : PrefixIterableKey<OpenRangeFieldValue>

@Component("relativeDateTreeKey")
class RelativeDateTreeKey : PrefixIterableKey<Any>

/**
 * Each getter asks ServiceLocator for its bean on every read; three of them use the bean names
 * that CategorizedCustomField.getTreeKeys asks for.
 */
val openRangeTreeKey: OpenRangeTreeKey get() = ServiceLocator.getBean("openRangeTreeKey")
val relativeDateTreeKey: PrefixIterableKey<*> get() = ServiceLocator.getBean("relativeDateTreeKey")
val dateTimeTreeKey: PrefixIterableKey<*> get() = ServiceLocator.getBean("dateTimeTreeKey")
val datePeriodTreeKey: PrefixIterableKey<*> get() = ServiceLocator.getBean("datePeriodTreeKey")
