/*
 * Evaluates a search request to the set of projects it restricts issues to, rather than to
 * matching entities. Only positive conditions count. Project values are collected directly, and
 * other field values contribute the projects their filter reports as matching, but only until a
 * project value appears in the term. Text, range and has-conditions yield the empty set, which
 * throughout this class means "no restriction" rather than "nothing matches".
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.SearchParserExecutorListener

class FilteredProjectsSearchRequestExecutor(context: ISearchContext) : SearchParserExecutorListener<Set<XdProject>>(context) {

    /**
     * Reset at the start of each term and set once the term contains a positive project value.
     */
    private var explicitProjects: Boolean = false;

    override val entityIdPredefinedField: IField get() {
        return predefinedFieldIssue
    }

    override fun visitTerm(ctx: SearchParser.TermContext): Set<XdProject> {
        explicitProjects = false;
        return super.visitTerm(ctx)
    }

    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): Set<XdProject>? {
        if (folder is XdProject) {
            return setOf<XdProject>(folder)
        }
        return null
    }

    override fun hasField(field: IField, nodeIsPos: Boolean): Set<XdProject> {
        return empty()
    }

    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): Set<XdProject>? {
        if (nodeIsPos) {
            if (value is ProjectFieldValue) {
                if (!explicitProjects) {
                    // On the first project value in a term, pos is replaced with a fresh map. This
                    // discards the field-derived project groups collected so far, so they cannot
                    // narrow the explicit projects.
                    pos = LinkedHashMap<String, Set<XdProject>>()
                    explicitProjects = true
                }
                return setOf(value.fieldValue)
            } else if (value != null && !explicitProjects) {
                field.getFilter(XdIssue)?.getMatchingProjects(value)?.let {
                    return it
                }
            }
        }
        return empty()
    }

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (Int) -> Unit): Set<XdProject> = empty()

    override fun filterText(pos: Boolean, query: String): Set<XdProject> = empty()

    override fun and(left: Set<XdProject>, right: Set<XdProject>): Set<XdProject> {
        // Because empty means unrestricted, an empty side leaves the other as is. For example, {}
        // and {A,B} gives {A,B}, while {A,B} and {B,C} gives {B}.
        if (left.isEmpty) {
            return right
        }
        if (right.isEmpty) {
            return left
        }
        return left intersect right
    }

    override fun or(left: Set<XdProject>, right: Set<XdProject>): Set<XdProject> {
        // If either side is unrestricted, the result is unrestricted too. For example, {A} or {}
        // gives {}, while {A} or {B} gives {A,B}.
        if (left.isEmpty || right.isEmpty) {
            return emptySet()
        }
        return left + right
    }

    override fun empty(): Set<XdProject> = emptySet()

    override fun merge(pos: Map<String, Set<XdProject>>, neg: Map<String, Set<XdProject>>): Set<XdProject> {
        // Negative groups are ignored. Non-empty positive groups are combined with and starting
        // from the empty set, so the first group passes through unchanged.
        return pos.values.filter { it.isNotEmpty }.fold(emptySet()) { acc, projects -> and(acc, projects) }
    }

    override fun hasErrors(searchRequest: SearchParser.SearchRequestContext): Boolean = false

    override fun union(left: Set<XdProject>?, right: Set<XdProject>?): Set<XdProject>? {
        // A null side leaves the other side as the result.
        if (left == null) return right
        if (right == null) return left
        return or(left, right)
    }
}
