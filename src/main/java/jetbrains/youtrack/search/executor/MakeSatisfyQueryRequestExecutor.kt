/*
 * Works out whether the issue can be made to satisfy a parsed search query and changes it to do so
 * along the way. The listener base class walks the parse tree and calls this class's hooks, and
 * their Boolean results are combined through and, or and merge. For each positive field value,
 * getValue leaves the issue alone if it already matches. Otherwise the project is only compared, a
 * visible-to group is added, link fields go through tryAddLink, a tag is added, a saved query is
 * handled recursively, and any other field is set through setIssueValue. Negated terms and free
 * text always report failure.
 */
package jetbrains.youtrack.search.executor

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldSavedQuery
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.parser.issueQuerySatisfier
import jetbrains.charisma.persistent.issueFolders.SavedQueryFieldValue
import jetbrains.charisma.persistent.link.LinkDirection
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.persistent.security.visibilityOptionsProviderFactory
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.addTag
import jetbrains.youtrack.persistent.security.issueSecurity
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.SearchParserExecutorListener
import jetbrains.youtrack.search.filterCreator.link.AbstractLinkTypeField
import kotlinx.dnq.toXd

class MakeSatisfyQueryRequestExecutor(var issue: XdIssue, context: ISearchContext) : SearchParserExecutorListener<Boolean>(context) {

    override val entityIdPredefinedField: IField get() {
        return predefinedFieldIssue
    }

    override fun visitCategorizedFilter(ctx: SearchParser.CategorizedFilterContext): Boolean {
        // Only value filters without a leading minus are used. If attributeFilter() is null, the
        // whole categorized filter yields false at once.
        val positiveFilters = ctx.attributeFilter()?.let { it.filterIsInstance<SearchParser.ValueAttributeFilterContext>().filter { it.MINUS() == null } } ?: return false
        if (positiveFilters.isNotEmpty()) {
            // The issue already satisfies one of the positive values
            val matchesCondition = positiveFilters
                    .flatMap { it.value().values.entries }
                    .flatMap { it.value.map { value -> it.key to value } }
                    .let {
                        when {
                            // A field/value pair counts only when the field has an XdIssue filter
                            // and that filter reports that the issue already matches. A missing
                            // filter counts as no match.
                            it.any { (field, value) -> value is IFieldValue<*> && field.getFilter(XdIssue)?.matchesValue(issue, value, context) ?: false } -> true
                            else -> false
                        }
                    }

            if (matchesCondition) {
                return true
            }
            // Otherwise apply the values one by one until one succeeds
            positiveFilters
                    .forEach { it.value().values.forEach { (field, values) -> values.forEach { fieldValue -> if (fieldValue is IFieldValue<*> && getValue(field, fieldValue, true)) return true } } }
        }

        // Reached when no positive value could be applied or there were none. A null from the base
        // class counts as satisfied.
        return super.visitCategorizedFilter(ctx) ?: true
    }

    override fun filterContextIssueFolder(folder: XdIssueFolder, context: ISearchContext): Boolean {
        // Folder context places no restriction when changing an issue.
        return true
    }

    /**
     * An empty query is satisfied without change, while a text search can never be made true.
     */
    override fun empty() = true
    override fun filterText(pos: Boolean, query: String) = false

    override fun hasField(field: IField, nodeIsPos: Boolean) = field.addHasField(issue, nodeIsPos)

    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): Boolean {
        // Negated terms are never turned into changes, so they always fail.
        if (!nodeIsPos) {
            return false
        }
        if (value != null && field.getFilter(XdIssue)?.matchesValue(issue, value, context) ?: false) {
            return true
        }

        if (field.isPrototyped) {
            // A custom field that is not attached to the issue's project cannot be set, so the
            // term fails without an exception.
            val customField = field.customFieldPrototype!!.toXd<XdCustomFieldPrototype>().getProjectCustomField(issue.project) ?: return false
            if (!customField.isAccessibleInIssue(Operation.UPDATE, issue)) {
                // Throws instead of returning false, so the whole operation stops when even one
                // field of the query is not writable.
                throw LocalizedLogicException(LocalizationObject("MakeSatisfyQeuryRequestExecutor.You_don_t_have_write_access_to_some_of_issue_fields"))
            }
        }
        when {
            // The project is compared but never changed. The cast assumes the value of this field
            // is always a ProjectFieldValue.
            field === predefinedFieldProject -> return (value as ProjectFieldValue).matchingProject == issue.project
            field === predefinedFieldVisibleTo -> {
                val group = value?.fieldValue as? XdUserGroup
                val commandContext = contextFactory.createCommandContext(context.currentUser).apply {
                    setSelectedIssues(listOf(issue))
                }
                // The group is added only if the visibility provider offers it for this user and
                // issue. Otherwise nothing changes, yet the term still reports success.
                if (group != null && visibilityOptionsProviderFactory.provider.getAllGroups(commandContext).contains(group)) {
                    issue.permittedGroup.add(group)
                }

                return true
            }
            field is AbstractLinkTypeField -> {
                return when (val linkedIssue = value?.fieldValue) {
                    is XdIssue -> tryAddLink(field, linkedIssue)
                    else -> false
                }
            }
            field === predefinedFieldTag -> {
                // A value without a name adds a tag with an empty name.
                issue.addTag(value?.name ?: "")
                return true
            }
            field === predefinedFieldSavedQuery -> {
                (value as? SavedQueryFieldValue)?.fieldValue?.query?.let {
                    // Recurses with the saved query's text, so the issue is changed to satisfy
                    // that whole query.
                    return issueQuerySatisfier.makeIssueSatisfyQuery(issue, it, emptyList())
                }
                return false
            }
            else -> return field.setIssueValue(issue, value, context)
        }
    }

    private fun tryAddLink(link: AbstractLinkTypeField, oppositeIssue: XdIssue): Boolean {
        val projects = issue.project.let {
            val oppositeProject = oppositeIssue.project
            if (it != oppositeProject) arrayOf(oppositeProject, it) else arrayOf(it)
        }
        // Both issues must be linkable by the current user, otherwise no link is made and the term
        // fails.
        if (issueSecurity.canLink(issue, context.currentUser) && issueSecurity.canLink(oppositeIssue, context.currentUser)) {
            with(link.link) {
                // Every direction except INWARD makes this issue the source of the link, while
                // INWARD swaps the two issues.
                if (direction != LinkDirection.INWARD) {
                    this.prototype.link(issue, oppositeIssue)
                } else {
                    this.prototype.link(oppositeIssue, issue)
                }
            }

            return true
        }
        return false
    }

    override fun and(left: Boolean, right: Boolean) = left && right
    override fun or(left: Boolean, right: Boolean) = left || right
    /**
     * A filter group passes when its positive result is true (or absent) and its negative result
     * is false (or absent). For example, pos {a: true} with neg {a: true} gives false, and neg {b:
     * false} alone gives true.
     */
    override fun merge(pos: Map<String, Boolean>, neg: Map<String, Boolean>): Boolean {
        var result = true
        val filterGroups = pos.keys union neg.keys
        filterGroups.forEach {
            val p = pos[it] ?: true
            val n = neg[it] ?: false
            result = result && p && !n
        }
        return result
    }

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (Int) -> Unit): Boolean? {
        // Each left value is applied in turn and assertMaxValues gets the count used so far. Right
        // values are ignored, and an empty or null left list gives null.
        return (leftValues ?: emptyList()).foldIndexed(null as Boolean?, { index, result, leftValue -> assertMaxValues.invoke(index + 1); union(result, getValue(field, leftValue, nodeIsPos)) })
    }

}
