package jetbrains.youtrack.search.parser

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.parser.base.SuggestItemImpl

/**
 * A suggestion whose description is set as a message key and read as the localized text.
 */
class LocalizedSuggestItemImpl : SuggestItemImpl() {
    /**
     * Localized on every read, while the setter stores the key as given; a null description stays
     * null.
     */
    override var description: String?
        get() = super.description?.let { localizer.localizedMsg(it) }
        set(value) {
            super.description = value
        }
}
