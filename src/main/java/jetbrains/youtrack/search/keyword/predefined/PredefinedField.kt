/*
 * Describes a built-in search field: its id, the tree keys that parse its values, whether it holds
 * many values, and the filters that turn values into issue or article queries. Aliases,
 * presentation and uniqueId are not stored; each access looks them up from the
 * PredefinedFieldAliasesHolder bean, so reading them needs the service locator ready. getFilter
 * picks the issue or article filter by entity type. getTreeKeys may widen the field's own keys
 * with extra ones from a provider.
 */
package jetbrains.youtrack.search.keyword.predefined

import jetbrains.charisma.keyword.BaseField
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.AdditionalTreeKeysProvider
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IFieldFilter
import jetbrains.youtrack.api.parser.additionalTreeKeysProvider
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

open class PredefinedField(
    override var ordinal: Int,
    internal val predefinedFieldId: String,
    treeKey: Array<PrefixIterableKey<*>>, private var multivalue: Boolean = false,
    var visualFilterPosition: Int = -1,
    val issueFieldFilter: IFieldFilter<XdIssue>? = null,
    val articleFieldFilter: IFieldFilter<XdArticle>? = null
) : BaseField() {
    /**
     * This secondary constructor takes tree keys as varargs and leaves multivalue false and
     * visualFilterPosition at -1.
     */
    constructor(ordinal: Int, predefinedFieldId: String, vararg treeKeys: PrefixIterableKey<*>,
                issueFilter: IFieldFilter<XdIssue>?, articleFilter: IFieldFilter<XdArticle>?) :
            this(ordinal, predefinedFieldId, arrayOf(*treeKeys), issueFieldFilter = issueFilter, articleFieldFilter = articleFilter)

    /**
     * The bean is fetched from the service locator on every read, not cached in the field.
     */
    val predefinedFieldAliasesHolder: PredefinedFieldAliasesHolder
        get() = ServiceLocator.getBean("predefinedFieldAliasesHolder") as PredefinedFieldAliasesHolder
    var treeKeys: Iterable<PrefixIterableKey<*>> = treeKey.asIterable()

    override val valueType : String? get() = null

    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        // additional keys are only available when application metadata is present
        val treeKeysProvider: AdditionalTreeKeysProvider? =
            if (ServiceLocator.getOptionalBean<Any>("applicationMetaData") != null) additionalTreeKeysProvider else null
        // Extra keys are appended after the field's own, so the original keys stay first and in
        // their order.
        treeKeysProvider?.getTreeKeys(this, ctx)?.let { additional ->
            return treeKeys + additional
        }
        return treeKeys
    }


    override val aliases: Iterable<FieldAlias> get() = predefinedFieldAliasesHolder.getAliases(this)
    override val presentation: String get() = predefinedFieldAliasesHolder.getPresentation(this)
    override val uniqueId: String get() = predefinedFieldAliasesHolder.getDefaultPresentation(this)

    override fun isPredefined(): Boolean = true

    override fun isMultivalue(): Boolean = multivalue

    /**
     * Equality is by identity: two fields with the same id and keys differ unless they are the
     * same object, and hashCode agrees with this.
     */
    override fun equals(other: Any?): Boolean {
        return this === other
    }

    override fun hashCode(): Int {
        return System.identityHashCode(this)
    }

    open fun isAccessible(contextProjects: Iterable<XdProject>?) = true

    /**
     * Any entity type other than XdIssue or XdArticle yields null, as does a side whose filter was
     * not supplied.
     */
    override fun <T : XdEntity> getFilter(entityType: XdEntityType<out T>): IFieldFilter<T>? {
        if (entityType == XdIssue) {
            return issueFieldFilter as IFieldFilter<T>?
        }
        if (entityType == XdArticle) {
            return articleFieldFilter as IFieldFilter<T>?
        }
        return null
    }

    open fun createFieldNode(alias: FieldAlias): PredefinedFieldNode = PredefinedFieldNode(this, alias)
}
