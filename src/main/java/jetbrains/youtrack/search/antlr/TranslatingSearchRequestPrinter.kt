/*
 * Re-renders a parsed search query from one locale into another by walking the parse tree and
 * replacing field names, values, keywords and sort words with their forms in the target locale.
 * visitCategorizedFilter and visitValue pass each field or value to translateValue, which picks a
 * strategy by kind: custom, predefined and link-type fields, document types, or the value
 * translator pool for anything else. When a field or pooled value translates to null, the text as
 * written in the query is kept. The keyword properties at the end supply localized words that the
 * base printer emits.
 */
package jetbrains.youtrack.search.antlr

import java.util.Locale

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.predefined.SuppliedField
import jetbrains.charisma.keyword.IPredefinedFieldAliasesHolder
import jetbrains.charisma.keyword.issue.DocumentTypeFieldValue
import jetbrains.charisma.keyword.predefinedFieldSortBy
import jetbrains.charisma.links.ILinkTypeField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.persistent.link.LinkDirection
import jetbrains.charisma.persistent.link.SuppliedIssueLink
import jetbrains.youtrack.api.l10n.TranslatableEnum
import jetbrains.youtrack.api.l10n.localizationService
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.search.RenderingUtil
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.parser.allValues
import jetbrains.youtrack.search.parser.ValueTranslatorPool
import jetbrains.youtrack.search.parser.wrapFieldAlias

import kotlinx.dnq.toXd

import mu.KLogging

/**
 * fromLocale is the locale the query was written in and is only passed to the value translator
 * pool; every other lookup uses toLocale.
 */
class TranslatingSearchRequestPrinter(
    val predefinedFieldAliasesHolder: IPredefinedFieldAliasesHolder,
    val valueTranslatorPool: ValueTranslatorPool,
    val fromLocale: Locale,
    val toLocale: Locale,
    val translatableValues: Iterable<TranslatableEnum>,
    val baseSuppliedFields: List<SuppliedField>
) : SearchRequestPrinter() {

    companion object: KLogging()

    override fun visitCategorizedFilter(ctx: SearchParser.CategorizedFilterContext): String? {
        val fields = ctx.fields
        /**
         * Only the first resolved field names the filter; the alias text typed in the query is the
         * fallback if it cannot be translated.
         */
        val filterField = fields.first()
        val fieldAlias = ctx.fieldAlias
        val filterFieldName = translateValue(filterField, fieldAlias)

        /**
         * Attribute filters whose visit returns null are dropped, and the rest are joined with ",
         * ", so "State: Open, Fixed" stays one filter.
         */
        val filterValues = ctx.attributeFilter().mapNotNull { visit(it) }.joinToString(", ")

        return "${wrapFieldAlias(filterFieldName)}: $filterValues"
    }

    override fun visitValue(ctx: SearchParser.ValueContext): String? {
        val values = ctx.allValues
        // With no resolved values there is nothing to translate, so the base printer renders the
        // raw text.
        if (values.isEmpty()) {
            return super.visitValue(ctx)
        }
        val firstValue = values.first()
        // A plain word takes priority; otherwise the complex-character token supplies the fallback
        // text.
        val wordValue = ctx.word()?.text ?: ctx.ComplexCharacters().text

        val translatedValue = translateValue(firstValue, wordValue)

        // Names that RenderingUtil reports as complex are wrapped in braces so that the query can
        // parse them back as one value.
        return if (RenderingUtil.isComplexValueName(translatedValue)) "{$translatedValue}" else translatedValue
    }

    private fun translateValue(value: Any, identifier: String): String {
        // Field nodes are unwrapped so that the checks below see the field itself.
        val source = if (value is BaseFieldNode<*>)
            value.field
        else
            value

        // if field
        if (source is IField) {
            // Order matters: a prototyped field is treated as custom even if it also reports as
            // predefined or link-typed.
            val translatedValue = when {
                source.isPrototyped -> translateCustomField(source)
                source.isPredefined() -> translatePredefinedField(source)
                source is ILinkTypeField -> translateIssueLinkType(source)
                else -> identifier
            }
            return translatedValue ?: identifier
        }

        if (source is DocumentTypeFieldValue) {
            return localizer.getMsgInLocale(source.localizationKey, toLocale)
        }
        // otherwise translate as a plain value
        return valueTranslatorPool.translateValue(
            source,
            identifier,
            fromLocale,
            toLocale,
            translatableValues
        ) ?: identifier
    }

    private fun translatePredefinedField(field: IField) : String? {
        val aliases = predefinedFieldAliasesHolder.getFieldAliasesInLocale(field, toLocale)
        // The first alias marked as usable in filters wins; the loop returns early, so the error
        // below is logged only when none is marked.
        aliases.forEach { if (it.isFilter) return it.alias }
        logger.error { "Cannot find alias for predefined field '${field.presentation}' with filter flag" }
        return null
    }

    private fun translateCustomField(field: IField) : String? {
        val customFieldPrototype = field.customFieldPrototype

        if (customFieldPrototype == null) {
            return null
        }
        val xdCustomFieldPrototype = customFieldPrototype.toXd<XdCustomFieldPrototype>() ?: return null

        val suppliedField = getSuppliedFieldByName(xdCustomFieldPrototype.name)

        // Matching by default-locale name alone is not enough; the supplied field must own this
        // exact prototype, so a user field with the same name is left untranslated.
        if (suppliedField != null && suppliedField.prototypeNullable == xdCustomFieldPrototype) {
            val newName = suppliedField.getFieldName(toLocale)
            val newAliases = suppliedField.getAliases(toLocale)

            // Aliases are comma-separated and the first is used, e.g. "Priority,P" yields
            // "Priority"; with no aliases the localized field name is used.
            return if (newAliases.isNullOrEmpty()) newName else newAliases.split(",").firstOrNull()
        }
        return null
    }

    private fun translateIssueLinkType(link: ILinkTypeField) : String? {
        val linkPrototype = link.link.prototype

        return if (linkPrototype.isTranslatable) {
            // Any direction other than INWARD counts as outward, so source-to-target wording is
            // used.
            val outward = link.link.direction != LinkDirection.INWARD
            when {
                // In the default locale the names stored on the prototype are used; otherwise the
                // supplied link messages are looked up by prototype name.
                localizationService.isDefaultLocale(toLocale) -> if (outward) linkPrototype.sourceToTarget else linkPrototype.targetToSource
                else -> {
                    val linkPrototypeMessages = SuppliedIssueLink.getByName(linkPrototype.name)
                    if (outward) linkPrototypeMessages.getSourceToTarget(toLocale) else linkPrototypeMessages.getTargetToSource(toLocale)
                }
            }
        }
        else null
    }

    private fun getSuppliedFieldByName(fieldName: String) : SuppliedField? {
        return baseSuppliedFields.firstOrNull { it.getFieldName(ILocalizer.DEFAULT_LOCALE) == fieldName }
    }

    override val desc: String get() {
        return localizer.getMsgInLocale("predefinedParser.desc", toLocale)
    }

    override val asc: String get() {
        return localizer.getMsgInLocale("predefinedParser.asc", toLocale)
    }

    override val and: String get() {
        return localizer.getMsgInLocale("parser.punctuation.and", toLocale)
    }

    override val or: String get() {
        return localizer.getMsgInLocale("parser.punctuation.or", toLocale)
    }

    override val sortBy: String get() {
        // Unlike predefined fields in filters, sort-by takes the first alias regardless of its
        // filter flag.
        return predefinedFieldAliasesHolder.getFieldAliasesInLocale(predefinedFieldSortBy, toLocale).first().alias
    }
}
