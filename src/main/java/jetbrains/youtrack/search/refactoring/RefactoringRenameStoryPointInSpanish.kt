/*
 * Replaces the old Spanish localized name of the "User Story" enum field value with a new one.
 * getTargetEntities serves both isChangeRequired and translateEntity, so the entities that trigger
 * the change are the ones rewritten. Matching on the exact old name makes a repeated run find
 * nothing. The search printer and the command replacements carry the same old and new text into
 * stored queries.
 */
package jetbrains.youtrack.search.refactoring

import java.util.Locale

import jetbrains.charisma.customfields.complex.common.parser.LocalizableBundleCustomFieldValue
import jetbrains.charisma.customfields.persistence.fields.XdEnumField

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

class RefactoringRenameStoryPointInSpanish : AbstractRefactoringRenamePersistentEntityProperty() {
  override val targetLocale: Locale = Locale("es", "ES")

  private val newTranslation: String = "Historia de usuario"
  private val oldTranslation: String = "Historial de Usuario"

  /**
   * Both conditions must hold, so a "User Story" value with any other translation is left as it
   * is.
   */
  private fun getTargetEntities(): List<XdEnumField> {
    return XdEnumField.filter {
      (it.name eq "User Story") and (it.localizedName eq oldTranslation)
    }.toList()
  }

  override fun isChangeRequired(): Boolean {
    return getTargetEntities().isNotEmpty()
  }

  override fun translateEntity() {
    getTargetEntities().forEach { it.localizedName = newTranslation }
  }

  /**
   * The literals here have the same text as oldTranslation and newTranslation.
   */
  override val commandReplacements: List<Pair<String, String>> get() {
    return listOf("Historial de Usuario" to "Historia de usuario")
  }

  override fun createSearchRequestPrinter(): ReplacingSearchRequestPrinter {
    return object : ReplacingSearchRequestPrinter() {
      /**
       * The replacement is returned only when the value wraps an XdEnumField named "User Story",
       * in any case, whose localized name equals oldTranslation ignoring case, for example
       * "historial de usuario"; otherwise identifier is returned unchanged.
       */
      override fun checkAndUpdateValue(value: Any, identifier: String): String {
        if (value is LocalizableBundleCustomFieldValue) {
          val name = value.fieldValue.name
          val localizedName = value.fieldValue.localizedName
          if (name.equals("User Story", true) && oldTranslation.equals(localizedName, true)) {
            if (value.fieldValue is XdEnumField && value.fieldValue.localizedName.equals(oldTranslation, true)) {
              return newTranslation
            }
          }
        }
        return identifier
      }
    }
  }
}
