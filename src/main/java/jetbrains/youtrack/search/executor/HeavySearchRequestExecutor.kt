/*
 * Walks a search request only to gather warning messages that field filters report for costly
 * values of the given entity type. Every combining operation concatenates the lists. Merge gathers
 * positive groups only, so messages from negated conditions are dropped, and text, range and
 * has-conditions add none.
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.search.antlr.SearchParserExecutorListener
import kotlinx.dnq.XdEntityType

class HeavySearchRequestExecutor(
        val entityType: XdEntityType<*>,
        context: ISearchContext) : SearchParserExecutorListener<List<String>>(context) {

    override val entityIdPredefinedField: IField get() {
        return predefinedFieldIssue
    }

    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): List<String> = emptyList()

    override fun hasField(field: IField, nodeIsPos: Boolean): List<String> = emptyList()

    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): List<String> {
        if (value == null) return emptyList();
        // A field with no filter for the entity type, or a null message from that filter, adds
        // nothing.
        return field.getFilter(entityType)?.getHeavyRequestMessage(value)?.let { listOf<String>(it) } ?: emptyList<String>()
    }

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (Int) -> Unit): List<String>? = emptyList()

    override fun filterText(pos: Boolean, query: String): List<String> = emptyList<String>()

    override fun and(left: List<String>, right: List<String>): List<String> = left + right

    override fun or(left: List<String>, right: List<String>): List<String> = left + right

    override fun empty(): List<String> = emptyList<String>()

    override fun merge(pos: Map<String, List<String>>, neg: Map<String, List<String>>): List<String> {
        // Messages follow the map's group order and may repeat, since nothing removes duplicates.
        val result = ArrayList<String>()
        for (it in pos.values)
            result.addAll(it)
        return result
    }
}
