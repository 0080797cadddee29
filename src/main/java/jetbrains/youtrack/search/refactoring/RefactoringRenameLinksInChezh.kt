/*
 * Migrates Czech-locale data that still uses the old names for the Subtask and Duplicate link
 * types. isChangeRequired compares the stored localized labels of these two link prototypes with
 * the current localizer messages, and translateEntity overwrites them. The printer rewrites old
 * link names found in search requests, and commandReplacements maps each old name to a new command
 * word. Both prototypes are looked up by name, and a missing one is skipped.
 */
package jetbrains.youtrack.search.refactoring

import java.util.Locale

import jetbrains.charisma.links.ILinkTypeField
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.persistent.link.LinkDirection
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class RefactoringRenameLinksInChezh : AbstractRefactoringRenamePersistentEntityProperty() {
    override val targetLocale = Locale("cs", "CZ")

    /**
     * The old names are matched ignoring case in checkAndUpdateValue.
     */
    val oldSubtaskName = "Nadřazený pro"
    val oldDuplicateName = "Duplicitní"
    override val commandReplacements: List<Pair<String, String>> = listOf(
            Pair(oldSubtaskName, "nadřazený"),
            Pair(oldDuplicateName, "duplikuje")
    )

    override fun createSearchRequestPrinter() = object : ReplacingSearchRequestPrinter() {
        // Looked up once per printer. If no prototype has this name, the value is null and no
        // field's prototype equals it.
        val subtask = XdIssueLinkPrototype.filter { it.name.eq("Subtask") }.firstOrNull()
        val duplicate = XdIssueLinkPrototype.filter { it.name.eq("Duplicate") }.firstOrNull()

        // Replaces old link names in search requests with the current localized ones
        override fun checkAndUpdateValue(value: Any, identifier: String): String {
            // Field nodes are unwrapped so bare fields and field nodes are checked the same way.
            val actualValue = if (value is BaseFieldNode<*>) value.field else value
            if (actualValue is IField && actualValue is ILinkTypeField) {
                // Direction matters: "nadřazený pro" on an outward Subtask link becomes the
                // current source-to-target message, but the same text on an inward link is left as
                // it is.
                if (actualValue.link.prototype == subtask && oldSubtaskName.equals(identifier, true) &&
                        actualValue.link.direction == LinkDirection.OUTWARD) {

                    return localizer.localizedMsg("youtrack.links.subtask.source_to_target")
                }
                if (actualValue.link.prototype == duplicate && oldDuplicateName.equals(identifier, true) &&
                        actualValue.link.direction == LinkDirection.INWARD) {

                    return localizer.localizedMsg("youtrack.links.duplicate.target_to_source")
                }
            }

            // Identifiers that match no rule are returned unchanged.
            return identifier
        }
    }

    override fun isChangeRequired(): Boolean {
        val subtask = XdIssueLinkPrototype.filter { it.name eq "Subtask" }.firstOrNull()
        val duplicate = XdIssueLinkPrototype.filter { it.name eq "Duplicate" }.firstOrNull()
        // Nothing to migrate when neither prototype exists.
        if (subtask == null && duplicate == null) {
            return false
        }
        if (subtask != null && subtask.localizedSourceToTarget != localizer.localizedMsg("youtrack.links.subtask.source_to_target")) {
            return true
        }
        // Duplicate needs an update if either its target-to-source label or its name differs.
        return duplicate != null && (duplicate.localizedTargetToSource != localizer.localizedMsg("youtrack.links.duplicate.target_to_source") ||
                duplicate.localizedName != localizer.localizedMsg("youtrack.links.duplicate.name"))
    }

    override fun translateEntity() {
        val subtask = XdIssueLinkPrototype.filter { it.name eq "Subtask" }.firstOrNull()
        val duplicate = XdIssueLinkPrototype.filter { it.name eq "Duplicate" }.firstOrNull()
        if (subtask != null) {
            subtask.localizedSourceToTarget = localizer.localizedMsg("youtrack.links.subtask.source_to_target")
        }
        if (duplicate != null) {
            duplicate.localizedTargetToSource = localizer.localizedMsg("youtrack.links.duplicate.target_to_source")
            duplicate.localizedName = localizer.localizedMsg("youtrack.links.duplicate.name")
        }
    }
}
