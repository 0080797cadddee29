package jetbrains.youtrack.search.refactoring

import java.util.Locale

import jetbrains.exodus.query.PropertyContains
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.keyword.predefined.fields.PredefinedFieldDocumentType
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.util.dbName

/**
 * The Polish name of the document type field was "typ", the name of the Type field; saved
 * searches where "typ:" meant the document type no longer parse, so it is renamed to the field's
 * current name in them.
 */
class RefactoringRenameDocumentTypeInPolish : AbstractRefactoringRenamePersistentEntityProperty() {
    override val targetLocale: Locale = Locale("pl", "PL")

    override val tryReplacePredefined = true

    private val oldName = "typ"

    private val newName: String
        get() = (ServiceLocator.getBean("predefinedFieldDocumentType") as PredefinedFieldDocumentType).presentation

    /**
     * "typ" before a colon, not inside a longer word and not already in braces.
     */
    private val oldField = Regex("(?<![\\p{L}\\p{N}{])" + oldName + "(?=\\s*:)", RegexOption.IGNORE_CASE)

    /**
     * The store filter narrows the queries; the regex then checks for "typ" used as a field name.
     */
    override fun isChangeRequired(): Boolean = XdSavedQuery.query(PropertyContains(XdSavedQuery::query.dbName, oldName, true))
            .asSequence().any { oldField.containsMatchIn(it.query ?: "") }

    // the name lives in the message bundle, no stored entity holds it
    override fun translateEntity() = Unit

    override val commandReplacements: List<Pair<String, String>> = emptyList()

    override fun replacePredefinedField(query: String): String? =
            oldField.replace(query, Regex.escapeReplacement(newName)).takeIf { it != query }

    override fun createSearchRequestPrinter(): ReplacingSearchRequestPrinter = object : ReplacingSearchRequestPrinter() {
        // Values are kept as written.
        override fun checkAndUpdateValue(value: Any, identifier: String): String = identifier
    }
}
