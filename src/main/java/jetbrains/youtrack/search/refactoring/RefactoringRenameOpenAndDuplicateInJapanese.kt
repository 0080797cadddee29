/*
 * Replaces the old Japanese localized names of the "Open" and "Duplicate" enum field values and of
 * the "Duplicate" issue link prototype with new ones, and supplies replacements for command and
 * search text. Three queries select entities by English name plus exact old localized name.
 * isChangeRequired asks whether any query matches, and translateEntity overwrites the matches.
 * Because a renamed entity no longer carries the old name, running it again finds nothing.
 */
package jetbrains.youtrack.search.refactoring

import java.util.Locale

import jetbrains.charisma.customfields.complex.common.parser.LocalizableBundleCustomFieldValue
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

class RefactoringRenameOpenAndDuplicateInJapanese : AbstractRefactoringRenamePersistentEntityProperty() {
  override val targetLocale: Locale = Locale.JAPAN

  private val newOpen: String = "オープン"
  private val oldOpen: String = "開く"
  private val newDuplicate: String = "重複"
  private val oldDuplicate: String = "複製"

  /**
   * Requiring the old localized name as well as the English name leaves any value whose
   * translation differs untouched.
   */
  private fun getOpenState(): List<XdEnumField> {
    return XdEnumField.filter {
      (it.name eq "Open") and (it.localizedName eq oldOpen)
    }.toList()
  }

  private fun getDuplicateState(): List<XdEnumField> {
    return XdEnumField.filter {
      (it.name eq "Duplicate") and (it.localizedName eq oldDuplicate)
    }.toList()
  }

  private fun getDuplicateLinks(): List<XdIssueLinkPrototype> {
    return XdIssueLinkPrototype.filter {
      (it.name eq "Duplicate") and (it.localizedName eq oldDuplicate)
    }.toList()
  }

  /**
   * The || short-circuits, so the later queries run only while the earlier ones return empty
   * lists.
   */
  override fun isChangeRequired(): Boolean {
    return getOpenState().isNotEmpty() || getDuplicateState().isNotEmpty() || getDuplicateLinks().isNotEmpty()
  }

  /**
   * Each query runs again here; toList has already fetched the results, so setting localizedName
   * does not alter the list being iterated.
   */
  override fun translateEntity() {
    getOpenState().forEach { it.localizedName = newOpen }
    getDuplicateState().forEach { it.localizedName = newDuplicate }
    getDuplicateLinks().forEach { it.localizedName = newDuplicate }
  }

  /**
   * The Duplicate state and the Duplicate link share the single oldDuplicate to newDuplicate pair.
   */
  override val commandReplacements: List<Pair<String, String>> get() {
    return listOf(oldOpen to newOpen, oldDuplicate to newDuplicate)
  }

  override fun createSearchRequestPrinter(): ReplacingSearchRequestPrinter {
    return object : ReplacingSearchRequestPrinter() {
      /**
       * Unlike the exact eq in the queries, these checks ignore case: name "open" with the old
       * Open translation returns newOpen, and any other value returns identifier unchanged.
       */
      override fun checkAndUpdateValue(value: Any, identifier: String): String {
        if (value is LocalizableBundleCustomFieldValue) {
          val name = value.fieldValue.name
          val localizedName = value.fieldValue.localizedName
          if (name.equals("Open", true) && oldOpen.equals(localizedName, true)) {
            return newOpen
          } else if (name.equals("Duplicate", true) && oldDuplicate.equals(localizedName, true)) {
            return newDuplicate
          }
        }
        return identifier
      }
    }
  }
}
