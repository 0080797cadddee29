package jetbrains.youtrack.search.rest

import jetbrains.gap.resource.pojo.CustomTypeId
import jetbrains.youtrack.core.l10n.localizer

/**
 * Sort by text relevance; it comes from the query's text, so the client cannot change it.
 */
@CustomTypeId(id = "IssueRelevanceSortProperty")
class RelevanceSortProperty : SortProperty() {

  /**
   * Read-only because the order follows the query's text.
   */
  override val readOnly: Boolean get() = true

  override val localizedName: String get() = localizer.localizedMsg("SortProperty.Relevance")

  /**
   * The id under which clients name this sort.
   */
  override fun getId(): String = "relevance"
}
