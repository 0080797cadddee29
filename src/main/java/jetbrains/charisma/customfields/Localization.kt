/*
 * Keeps the custom fields module's message keys as constants, and turns two of them into localized
 * text through the shared localizer with the group name, or the field name and value, filled in.
 */
package jetbrains.charisma.customfields

import jetbrains.youtrack.core.l10n.localizer

/** Messages of the custom fields module; texts are in the message bundles. */
object Localization {
    const val slowSearchRequestErrorId = "customfields.slow_search_request"
    const val slowCommentRequestErrorId = "customfields.slow_comment_request"
    const val archived = "customfields.archived"

    fun slowRequestError(groupName: String): String = localizer.localizedMsg("customfields.slow_group_request", groupName)

    fun setValueCommandDescription(fieldName: String, value: String): Any = localizer.localizedMsg("customfields.set_value_command", fieldName, value)
}
