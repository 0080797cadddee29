/*
 * Represents the released group of versions as one query value, named by a single message key that
 * the companion also resolves in a given locale.
 */
package jetbrains.charisma.customfields.complex.version.parser

import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.core.l10n.localizer
import java.util.Locale

/** "Released": every released version. */
class GroupReleasedFieldValue : EntityFieldValue<Boolean>(true, localizer.localizedMsg(KEY), null, true) {
    companion object {
        private const val KEY = "GroupReleasedFieldValue.Released"
        fun getReleasedInLocale(locale: Locale): String? = localizer.getMsgInLocale(KEY, locale)
    }
}
