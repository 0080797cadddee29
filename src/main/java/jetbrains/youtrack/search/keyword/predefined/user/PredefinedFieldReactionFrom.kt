/*
 * Registers a field bean with ordinal 3100 that declares no tree keys of its own and filters
 * issues only, because articleFieldFilter is null.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.stereotype.Component

@Component("predefinedFieldReactionFrom")
open class PredefinedFieldReactionFrom : PredefinedField(
    3100,
    "predefined_field.reaction_from",
    emptyArray(),
    issueFieldFilter = ReactionFromFieldFilter(),
    articleFieldFilter = null
)
