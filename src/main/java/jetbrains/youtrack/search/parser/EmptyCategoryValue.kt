/*
 * A parse error saying a value was expected for one or more fields. The message is built in
 * getMessage, not passed to the superclass.
 */
package jetbrains.youtrack.search.parser

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.l10n.getLocalizer

class EmptyCategoryValue(private val categories: Iterable<IField>) : ParseErrorImpl("") {
    override fun getMessage(): String {
        // Several fields are joined with a localized comma; with one or none, the first
        // presentation fills the placeholder, or null when empty.
        return if (categories.count() > 1) {
            getLocalizer().localizedMsg(
                    "EmptyCategoryValue.Value_expected_for_fields_{0}",
                    categories.joinToString(getLocalizer().localizedMsg("EmptyCategoryValue.comma"), transform = {
                        it.presentation
                    })
            )
        } else {
            getLocalizer().localizedMsg(
                    "EmptyCategoryValue.Value_expected_for_field_{0}",
                    categories.firstOrNull()?.presentation
            )
        }
    }
}
