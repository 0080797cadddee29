package jetbrains.charisma.persistent.link

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import java.util.Locale

enum class LinkDirection {
    OUTWARD, INWARD, BOTH;

    val opposite: LinkDirection get() = when (this) {
        OUTWARD -> INWARD
        INWARD -> OUTWARD
        BOTH -> BOTH
    }
}

/** One role of a link type; its [id] is also the name of the issue link it stands for. A null direction means any. */
data class DirectedLink(val prototype: XdIssueLinkPrototype, val direction: LinkDirection?) {
    val id: String get() = prototype.xdId + when (direction) {
        LinkDirection.OUTWARD -> "s"
        LinkDirection.INWARD -> "t"
        else -> ""
    }
    val capitalizedRole: String get() = prototype.getRoleName(direction != LinkDirection.INWARD).replaceFirstChar { it.titlecase() }
    val reversedLink: DirectedLink get() = DirectedLink(prototype, direction?.opposite)
}

/** The id of the link in the REST API. */
fun DirectedLink.issueLinkId(): String = id

/** The built-in link types, with names from the message bundles ("youtrack.links.<key>.*"). */
enum class SuppliedIssueLink(val typeName: String, private val key: String) {
    RELATES("Relates", "relates"), DEPEND("Depend", "depend"), DUPLICATE("Duplicate", "duplicate"), SUBTASK("Subtask", "subtask");

    fun getSourceToTarget(locale: Locale): String = localizer.getMsgInLocale("youtrack.links.$key.source_to_target", locale)
    fun getTargetToSource(locale: Locale): String = localizer.getMsgInLocale("youtrack.links.$key.target_to_source", locale)

    companion object {
        fun findByName(name: String): SuppliedIssueLink? = values().firstOrNull { it.typeName == name }
        fun getByName(name: String): SuppliedIssueLink = findByName(name) ?: throw IllegalArgumentException("$name is not a built-in link type")
    }
}
