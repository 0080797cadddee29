/*
 * Registers the underestimation search field as a Spring service, with no prefix keys and an
 * issue-only filter (its article filter is null).
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.stereotype.Service

@Service("predefinedFieldUnderestimation")
class PredefinedFieldUnderestimation : PredefinedField(2340, "predefined_field.underestimation", emptyArray<PrefixIterableKey<*>>(), issueFieldFilter = UnderestimationFieldFilter(), articleFieldFilter = null)
