/*
 * Makes custom fields searchable. CategorizedCustomField presents a field prototype as a search
 * field, chooses by type name the prefix trees its query words are looked up in, and hands issue
 * filtering to CustomFieldFilter, which reads the issue's links or property named after the
 * prototype. CustomFieldNode is the field's entry in the category tree, while bundle, group and
 * empty values go into the custom tree. CustomFieldsInstaller fills both trees from every
 * prototype through entriesIn. toLocale removes the old language's words before installing again,
 * and updatedSync moves a renamed bundle value to its new words. A value is accepted for a field
 * only if some project that has the field can hold it.
 */
package jetbrains.charisma.customfields.complex.common.parser

import java.util.Locale
import javax.annotation.PostConstruct
import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.customfields.complex.user.parser.UserFieldValue
import jetbrains.charisma.customfields.complex.version.parser.GroupReleasedFieldValue
import jetbrains.charisma.customfields.parser.BaseCustomField
import jetbrains.charisma.customfields.parser.EmptyCustomFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.predefined.BaseSuppliedField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.simple.integer.IntegerFieldValue
import jetbrains.charisma.customfields.stateFieldType
import jetbrains.charisma.keyword.OpenRangeFieldValue
import jetbrains.charisma.parser.date.DatePeriod
import jetbrains.charisma.parser.dateFieldService
import jetbrains.charisma.keyword.BaseFieldFilter
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.parser.filter.ReadableFieldNode
import jetbrains.charisma.parser.filter.XdEntityFieldValue
import jetbrains.charisma.parser.userTreeKeysFor
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.exodus.query.compareStored
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.l10n.localizationService
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.CustomTreeKey
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldFilter
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IMyFieldValue
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.asQuery
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** A custom field (by its prototype) as a search field: "State: Open". */
open class CategorizedCustomField(override val prototype: XdCustomFieldPrototype) : BaseCustomField() {
    /**
     * Name and type name are copied when the object is built, and equals and hashCode rest on this
     * copied name.
     */
    private val fieldName = prototype.name
    private val typeName = prototype.typeName
    override val uniqueId: String get() = fieldName
    override val presentation: String get() = fieldName
    /**
     * Uses the current localizer locale, while the installer calls getAliases with the server
     * locale or an explicit one.
     */
    override val aliases: Iterable<FieldAlias> get() = getAliases(localizer.locale)

    /** The field's name, then the built-in field's name and aliases in [locale]. */
    fun getAliases(locale: Locale, suggested: Boolean = true): List<FieldAlias> =
        listOf(FieldAlias(0, fieldName, suggested, AliasFlag.FILTER, AliasFlag.SORT, AliasFlag.HAS, AliasFlag.PRESENTATION)) +
        (listOfNotNull(supplied?.getFieldName(locale)) + supplied?.getAliases(locale).orEmpty().split(',')).map { it.trim() }
            .filter { it.isNotEmpty() && it != fieldName }.distinct()
            .mapIndexed { i, alias -> FieldAlias(i + 1, alias, suggested, AliasFlag.FILTER, AliasFlag.SORT, AliasFlag.HAS) }

    /** The built-in field this one is, if any: it supplies more aliases and the empty value's name. */
    val supplied: BaseSuppliedField?
        get() = ServiceLocator.applicationContext.getBeansOfType(BaseSuppliedField::class.java).values
            .firstOrNull { it.getFieldName(ILocalizer.DEFAULT_LOCALE) == fieldName }
    override val ordinal: Int get() = 10000
    /**
     * The prefix test covers both "user" and "user[*]". CustomFieldFilter also uses it to accept
     * user and group values.
     */
    val isUserField get() = typeName.startsWith("user")

    /**
     * Picks the trees a query word for this field is searched in, by type name. For example,
     * "version[*]" starts with "version", so it gets the custom tree and the open-range tree,
     * while "enum" falls to the else branch and gets only the custom tree. User fields get the
     * myTreeKey bean, then the context's user trees, then the custom tree, which holds the empty
     * value.
     */
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> = when {
        isUserField -> listOf(bean("myTreeKey")) + userTreeKeysFor(ctx) + bean("customTreeKey")
        typeName == "group" -> listOf(bean("userGroupTreeKey"), bean("customTreeKey"))
        typeName == "integer" -> listOf(bean("integerTreeKey"), bean("openRangeTreeKey"))
        typeName.startsWith("version") -> listOf(bean("customTreeKey"), bean("openRangeTreeKey"))
        typeName == "date" -> listOf(bean("dateTimeTreeKey"), bean("datePeriodTreeKey"), bean("openRangeTreeKey"))
        else -> listOf(bean("customTreeKey"))
    }

    /**
     * The tree key is fetched by bean name on every call, so the field caches nothing.
     */
    private fun bean(name: String): PrefixIterableKey<*> = ServiceLocator.getBean(name)

    /**
     * A null value is rejected without touching the issue. Otherwise the prototype's type stores
     * the raw fieldValue and reports whether it could.
     */
    override fun setIssueValue(issue: XdIssue, value: IFieldValue<*>?, context: ISearchContext): Boolean =
        value != null && prototype.type.setValue(issue, prototype, value.fieldValue)

    /**
     * Only issues can be filtered by a custom field. For any other entity type this returns null,
     * so the caller gets no filter.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : XdEntity> getFilter(entityType: XdEntityType<out T>): IFieldFilter<T>? =
        if (entityType == XdIssue) CustomFieldFilter(this) as IFieldFilter<T> else null

    /**
     * Equality goes by name alone, so fields built from different prototype objects with the same
     * name are equal. The installer's toLocale relies on this to find a field's nodes.
     */
    override fun equals(other: Any?) = other is CategorizedCustomField && other.fieldName == fieldName
    override fun hashCode() = fieldName.hashCode()
}

/** Filters issues by the links (entity values) or the property (simple values) named after the field. */
class CustomFieldFilter(private val field: CategorizedCustomField) : BaseFieldFilter<XdIssue>(XdIssue) {
    /**
     * The same name serves as the link name and the property name on the issue, matching how
     * CustomFieldType.setValue stores values.
     */
    private val name = field.prototype.name
    private val typeName = field.prototype.typeName

    /**
     * Entity-valued fields keep their values as links read here. For simple fields this list is
     * empty, and the property is read instead.
     */
    private fun values(issue: XdIssue): List<Entity> = issue.entity.getLinks(name).toList()
    /**
     * An issue has a value when it has any link or a non-null property under the name. Both "has"
     * queries and the empty value use this test.
     */
    private fun hasValue(issue: XdIssue) = values(issue).isNotEmpty() || issue.entity.getProperty(name) != null

    /**
     * Two checks, both required. First, the value's kind must suit the field type: for example, an
     * IntegerFieldValue only for "integer", or a group value for user or group fields. Values of
     * other kinds pass only when bound to this very field, except on date fields, where the date
     * service decides. Second, some project must hold the value. With no projects given,
     * getMatchingProjects decides, and it also needs read access. With projects given, any one
     * that holds the value is enough.
     */
    override fun acceptsFieldValue(
        context: ISearchContext,
        activity: ISearchContext.Activity,
        projects: Iterable<XdProject>,
        value: IFieldValue<*>
    ) = when (value) {
        is GroupStateFieldValue -> field.prototype.type == stateFieldType
        is GroupReleasedFieldValue -> field.prototype.typeName.startsWith("version")
        is UserFieldValue -> field.isUserField
        is GroupFieldValue -> field.isUserField || field.prototype.typeName == "group"
        is IntegerFieldValue -> typeName == "integer"
        is OpenRangeFieldValue -> typeName == "integer" || typeName == "date" || typeName.startsWith("version")
        else -> if (typeName == "date") dateFieldService.isDatePeriodFieldValue(value) else value.aloneField == field
    } && (if (projects.none()) getMatchingProjects(value).isNotEmpty() else projects.any { heldIn(it, value) })

    /** Whether [project] has this field and its bundle (or its team, for a user) holds [value]; "me" is everyone's. */
    private fun heldIn(project: XdProject, value: IFieldValue<*>): Boolean {
        // A project without this field holds nothing. A bundle value must be in that project's
        // bundle, and a user must be in the project's team. Because IMyFieldValue is checked
        // before UserFieldValue, a value that is both skips the team check.
        val projectField = projectFields().firstOrNull { it.project == project } ?: return false
        return when (value) {
            is LocalizableBundleCustomFieldValue -> projectField.bundle?.values?.asSequence()?.any { it == value.fieldValue } == true
            is IMyFieldValue -> true
            is UserFieldValue -> project.team?.hasMember(value.fieldValue) == true
            else -> true
        }
    }

    /**
     * Returns every project-field record of this prototype, queried anew on each call.
     */
    private fun projectFields() = XdProjectCustomField.query(XdProjectCustomField::prototype eq field.prototype).asSequence()

    /**
     * Decides one issue against one value. For a GroupStateFieldValue with isUnresolved = true: an
     * issue whose state has isResolved = true gives true != true, which is false, so no match. An
     * issue with no state link gives false != true, which matches. Entity values compare by entity
     * id among the links, date periods test the Long property, and anything else compares the
     * property by equality.
     */
    fun matches(issue: XdIssue, value: IFieldValue<*>): Boolean = when (value) {
        is EmptyCustomFieldValue -> !hasValue(issue)
        is GroupStateFieldValue -> values(issue).any { it.getProperty("isResolved") == true } != value.isUnresolved
        is GroupReleasedFieldValue -> values(issue).any { it.getProperty("released") == true }
        is GroupFieldValue -> value.fieldValue.let { g -> values(issue).any { g.allUsersGroup || g.hasMember(XdUser.wrap(it)) } }
        else -> when (val v = value.fieldValue) {
            is XdEntity -> values(issue).any { it.id == v.entity.id }
            is DatePeriod -> v.matches(issue.entity.getProperty(name) as Long?)
            else -> issue.entity.getProperty(name) == v
        }
    }

    /**
     * Runs matches on each issue. The search context plays no part.
     */
    override fun filter(value: IFieldValue<*>, context: ISearchContext): XdQuery<XdIssue>? = XdIssue.filter { matches(it, value) }
    /**
     * A null value gives null, meaning no answer, rather than false.
     */
    override fun matchesValue(entity: XdIssue, value: IFieldValue<*>?, context: ISearchContext): Boolean? =
        value?.let { matches(entity, it) }
    override fun filterHas(context: ISearchContext): XdQuery<XdIssue>? = XdIssue.filter { hasValue(it) }
    /**
     * Keeps only issues where matchesRange is true, so a null result drops the issue as well.
     */
    override fun getIssueRange(leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: IContext): XdQuery<XdIssue>? =
        XdIssue.filter { matchesRange(it, leftBound, rightBound) == true }

    override fun matchesRange(entity: XdIssue, leftBound: IFieldValue<*>, rightBound: IFieldValue<*>, context: ISearchContext): Boolean? =
        matchesRange(entity, leftBound, rightBound)

    /**
     * Bounds are read by field type. Integers need IntegerFieldValue.getRange to give a range and
     * the property to be an Int. Dates use the date service's period over the Long property. Every
     * other type compares the ordinals of linked values. For example, with bundle-value bounds of
     * ordinal 3 and 7, an issue linked to a value of ordinal 5 matches. With an open left bound,
     * from is Int.MIN_VALUE, so any ordinal up to 7 matches.
     */
    private fun matchesRange(issue: XdIssue, left: IFieldValue<*>, right: IFieldValue<*>): Boolean? {
        val v = issue.entity.getProperty(name)
        return when (typeName) {
            "integer" -> IntegerFieldValue.getRange(left, right)?.let { (from, to) -> v is Int && v in from..to }
            "date" -> dateFieldService.createRangeDatePeriod(left, right)?.matches(v as Long?)
            else -> {
                // A bound that is neither a bundle value nor an open range makes the whole check
                // null, not false.
                val from = ordinalBound(left, Int.MIN_VALUE) ?: return null
                val to = ordinalBound(right, Int.MAX_VALUE) ?: return null
                // A multi-value field matches if any linked value's ordinal lies in from..to
                // inclusive. Linked values without an Int ordinal never match.
                values(issue).any { (it.getProperty("ordinal") as? Int)?.let { o -> o in from..to } == true }
            }
        }
    }

    /** Bundle values (e.g. versions) are ordered by their ordinal; "*" is an open bound. */
    private fun ordinalBound(v: IFieldValue<*>, open: Int) = when (v) {
        is LocalizableBundleCustomFieldValue -> v.fieldValue.ordinal
        is OpenRangeFieldValue -> open
        else -> null
    }
    override fun matchesHas(entity: XdIssue, context: ISearchContext): Boolean? = hasValue(entity)
    /** Projects where the value can occur and that the current user may read: those whose field holds it (see [heldIn]). */
    override fun getMatchingProjects(value: IFieldValue<*>): Set<XdProject> =
        projectFields().map { it.project }.filter { heldIn(it, value) && it.isAccessible(Operation.READ) }.toSet()

    /** By the value's order (users by their visible name) in the direction asked, empty values last; ties keep their order. */
    override fun doSort(entities: XdQuery<XdIssue>, asc: Boolean): XdQuery<XdIssue> {
        // The sort key is the first linked value's fullName for user fields; otherwise it is the
        // value's ordinal, falling back to its name. When that yields null, or there is no link,
        // the issue's own property is used, so an issue with nothing under the name keys to null.
        val key = { issue: XdIssue ->
            values(issue).firstOrNull()
                ?.let { if (field.isUserField) it.getProperty("fullName") else it.getProperty("ordinal") ?: it.getProperty("name") }
                ?: issue.entity.getProperty(name)
        }
        // Only the comparator is reversed for descending order, while nullsLast wraps it from
        // outside, so empty keys come last in both directions.
        val order = Comparator<Comparable<*>> { a, b -> compareStored(a, b) }
        // The query is read as a sequence, sorted in memory and wrapped back into a query with
        // asQuery.
        return entities.asSequence().sortedWith(compareBy(nullsLast(if (asc) order else order.reversed())) { key(it) }).asQuery(XdIssue)
    }
}

/** The category-tree node of a custom field. */
class CustomFieldNode(field: CategorizedCustomField, alias: FieldAlias, matchingStart: Int = 0) :
    BaseFieldNode<CategorizedCustomField>(field, alias, matchingStart), ReadableFieldNode {
    /**
     * A node is valid only while its prototype is not removed.
     */
    override fun isValid() = !field.prototype.isRemoved

    /**
     * Readable when some project in scope has the field attached and does not keep it private from
     * the current user. Example: the field is attached to projects A and B, the user may read
     * both, no context projects are given, and B is private. Then the projects in scope are [A,
     * B], A qualifies, and the result is true.
     */
    override fun isReadAccessibleInProjects(contextProjects: Iterable<XdProject>?): Boolean {
        // Called without value or context, so the private set is worked out for the logged-in
        // user.
        val private = field.getPrivateProjects().orEmpty()
        val attached = attachedProjects()
        // no projects stand for the projects the current user can read
        val projects = contextProjects?.toList().orEmpty().ifEmpty { attached.filter { it.isAccessible(Operation.READ) } }
        return projects.any { it !in private && it in attached }
    }

    /**
     * Returns every project the field is attached to, whatever the user's access.
     */
    private fun attachedProjects() = XdProjectCustomField.query(XdProjectCustomField::prototype eq field.prototype)
        .asSequence()
        .map { it.project }
        .toSet()
}

/** "Archived": every archived version. */
class GroupArchivedFieldValue(private val owner: IField?) : EntityFieldValue<Boolean>(true, "archived", null, true) {
    /**
     * Bound to the owning field, so CustomFieldFilter's fallback compares it with the field being
     * searched.
     */
    override val aloneField: IField? get() = owner
}

/** A value of a bundle field (enum, state, version…) in one custom field. */
class LocalizableBundleCustomFieldValue(value: XdLocalizableField, private val owner: IField?, private val matchingStart: Int = 0) :
    XdEntityFieldValue<XdLocalizableField>(value, value.presentation, owner?.presentation) {
    /**
     * The owning field is used by CustomFieldFilter's fallback check (value.aloneField == field)
     * and by equals.
     */
    override val aloneField: IField? get() = owner
    /**
     * Only the entry made with matchingStart 0 is primary. The installer passes the second element
     * of each splitWords pair here.
     */
    override val isPrimary get() = matchingStart == 0
    /**
     * Equal when both the bundle value and the owning field match, whatever the match start.
     * hashCode uses only the bundle value, which equal objects share.
     */
    override fun equals(other: Any?) = other is LocalizableBundleCustomFieldValue && other.fieldValue == fieldValue && other.owner == owner
    override fun hashCode() = fieldValue.hashCode()
}

/**
 * Puts every custom field into the category tree and its values into the custom tree, in the server language; follows a
 * change of that language (the old language's words out, the new in) and renamed bundle values.
 */
@Component("customFieldsInstaller")
class CustomFieldsInstaller(@Autowired categoryTreeKey: CategoryTreeKey, @Autowired val customTreeKey: CustomTreeKey) :
    PrefixTreeInstaller<FieldAlias, BaseFieldNode<*>>(categoryTreeKey),
    IPrefixTreeInstaller,
    ITranslator,
    XdEntityListener<XdLocalizableField> {

    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    /**
     * Adds every prototype's words in the server locale. toLocale removes the old language's words
     * first and then calls this again.
     */
    override fun install() {
        XdCustomFieldPrototype.all().asSequence().forEach { install(it) }
    }

    /**
     * Each entry names its own tree: field aliases go to the category tree, values to the custom
     * tree.
     */
    fun install(prototype: XdCustomFieldPrototype) =
        entries(prototype, localizer.serverLocale).forEach { (key, word, value) -> add(key, word, value) }

    /**
     * Old words must be looked up with fromLocale, the language they were installed in. After
     * removal, install() adds words in localizer.serverLocale rather than in toLocale itself.
     */
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        XdCustomFieldPrototype.all().asSequence().forEach { prototype ->
            entries(prototype, fromLocale).forEach { (key, word, value) ->
                remove(key, word, IPredicate {
                    // Nodes are matched by field, because the node built here is a new object.
                    // Every other value is matched by its equals, such as
                    // LocalizableBundleCustomFieldValue by bundle value and owner.
                    if (value is CustomFieldNode) it is CustomFieldNode && it.field == value.field else it == value
                })
            }
        }
        install()
    }

    /** The words of [prototype] on a server in [locale]: that language's, and the English ones beside them, not offered. */
    private fun entries(prototype: XdCustomFieldPrototype, locale: Locale): List<Triple<PrefixCollectionKey<*, *>, String, Any>> {
        // Words in the server's own language are offered. On the default locale these are the only
        // entries.
        val own = entriesIn(prototype, locale)
        if (localizationService.isDefaultLocale(locale)) return own
        // English words are added unsuggested unless the same word is already in the same tree
        // with a value of the same class, and for bundle values an equal value. Example: a field
        // named "Priority" on a German server already has the alias "Priority" at index 0, so the
        // English copy is dropped. An English empty-value text that differs from the German one is
        // kept, unsuggested.
        return own + entriesIn(prototype, ILocalizer.DEFAULT_LOCALE, false).filter { (key, word, value) ->
            own.none {
                it.first == key && it.second == word && it.third.javaClass == value.javaClass &&
                    (value !is LocalizableBundleCustomFieldValue || it.third == value)
            }
        }
    }

    /** The words of [prototype] in [locale], each with its tree and the value stored under it; aliases and empty values [suggested]. */
    private fun entriesIn(
        prototype: XdCustomFieldPrototype,
        locale: Locale,
        suggested: Boolean = true
    ): List<Triple<PrefixCollectionKey<*, *>, String, Any>> {
        // A fresh field object is built per call; it equals the others made for the same name.
        val field = CategorizedCustomField(prototype)
        val entries = ArrayList<Triple<PrefixCollectionKey<*, *>, String, Any>>()
        // Every word of every alias becomes a category-tree entry, and each node keeps that word's
        // start.
        field.getAliases(locale, suggested).forEach { alias ->
            splitWords(alias.alias, 0).forEach { entries += Triple(treeKey, it.first, CustomFieldNode(field, alias, it.second)) }
        }
        // Each value is kept as a name plus a factory, so one value object is made per word with
        // that word's start.
        val values = ArrayList<Pair<String?, (Int) -> IFieldValue<*>>>()
        // State fields also get the localized resolved and unresolved group names. A null message
        // is skipped when the entries are built.
        if (prototype.type == stateFieldType) {
            values += GroupStateFieldValue.getUnresolvedInLocale(locale) to { _ -> GroupStateFieldValue(true, field) }
            values += GroupStateFieldValue.getResolvedInLocale(locale) to { _ -> GroupStateFieldValue(false, field) }
        }
        // The set removes duplicates across projects that use this field: bundle values by entity
        // id, empty texts by text. A bundle shared by several projects, or a repeated empty text,
        // therefore yields one set of entries.
        val names = HashSet<String>()
        // A project's own emptyFieldText wins over the built-in field's text in the locale, and
        // blank texts are skipped.
        XdProjectCustomField.query(XdProjectCustomField::prototype eq prototype).asSequence().forEach { pcf ->
            pcf.bundle?.values?.asSequence()
                ?.filter { names.add(it.entity.id.toString()) }
                ?.forEach { v -> values += v.presentation to { LocalizableBundleCustomFieldValue(v, field, it) } }
            (pcf.emptyFieldText ?: field.supplied?.getEmptyFieldTextInLocale(locale))
                ?.takeIf { it.isNotBlank() && names.add(it) }
                ?.let { t -> values += t to { EmptyCustomFieldValue(t, field, it, suggested) } }
        }
        // Each pair from splitWords becomes one custom-tree entry, with its second element passed
        // to the factory as the match start.
        values.forEach { (name, v) -> name?.let { splitWords(it, 0).forEach { entries += Triple(customTreeKey, it.first, v(it.second)) } } }
        return entries
    }

    /** A renamed bundle value is found under its new name in every field whose bundle holds it. */
    override fun updatedSync(old: XdLocalizableField, current: XdLocalizableField) {
        // Only a changed presentation moves tree words; any other update leaves the trees as they
        // are.
        if (old.presentation == current.presentation) return
        // Collects, as one set, every prototype whose bundle in any project holds the value, so a
        // prototype used by several projects is counted once.
        val prototypes = XdProjectCustomField.all()
            .asSequence()
            .filter { pcf -> pcf.bundle?.values?.asSequence()?.any { it == current } == true }
            .map { it.prototype }
            .toSet()
        // The predicate checks only the bundle value, not the owner, so one removal per old word
        // clears it for every field.
        splitWords(old.presentation, 0).forEach {
            remove(customTreeKey, it.first, IPredicate { v -> v is LocalizableBundleCustomFieldValue && v.fieldValue == current })
        }
        // The new words are added once per field that holds the value, each entry owned by that
        // field.
        prototypes.forEach { prototype ->
            splitWords(current.presentation, 0).forEach {
                add(customTreeKey, it.first, LocalizableBundleCustomFieldValue(current, CategorizedCustomField(prototype), it.second))
            }
        }
    }

    /**
     * Registers for bundle value changes once the multiplexer is injected; updatedSync is called
     * through this registration.
     */
    @PostConstruct
    fun listen() = transientChangesMultiplexer.addListener(XdLocalizableField, this)
}
