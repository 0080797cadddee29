/*
 * Represents the resolved or the unresolved group of states as one query value named by a
 * localized message; the companion resolves the same names in any given locale for tree words.
 */
package jetbrains.charisma.customfields.complex.state.parser

import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.l10n.localizer
import java.util.Locale

/** "Resolved"/"Unresolved": every state of that kind. */
class GroupStateFieldValue(val isUnresolved: Boolean, private val owner: IField? = null) :
    EntityFieldValue<Boolean>(isUnresolved, localizer.localizedMsg(key(isUnresolved)), null, true) {
    override val aloneField: IField? get() = owner
    /**
     * Equal only with the same flag and owning field; hashCode uses the flag alone, which equal
     * values share.
     */
    override fun equals(other: Any?) = other is GroupStateFieldValue && other.isUnresolved == isUnresolved && other.owner == owner
    override fun hashCode() = isUnresolved.hashCode()

    companion object {
        private fun key(unresolved: Boolean) = if (unresolved) "GroupStateFieldValue.Unresolved" else "GroupStateFieldValue.Resolved"
        fun getUnresolvedInLocale(locale: Locale): String? = localizer.getMsgInLocale(key(true), locale)
        fun getResolvedInLocale(locale: Locale): String? = localizer.getMsgInLocale(key(false), locale)
    }
}
