/*
 * Applies the conditions of a parsed search query to one issue so that the issue satisfies the
 * query, instead of testing whether it already does. Each positive field term changes the issue:
 * it sets a custom field value, moves visibility, adds a tag or creates a link, and the Boolean
 * result says whether that term could be applied. Negated terms and text terms return false, and
 * saved-search terms return true. The results are combined by and, or and merge. The issue may be
 * changed before the combined result is known.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldTag
import jetbrains.charisma.keyword.predefinedFieldVisibleTo
import jetbrains.charisma.links.LinkTypeField
import jetbrains.charisma.links.persistent.LinkDirection
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.persistent.security.visibilityOptionsProviderFactory
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.addTag
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains

class MakeSatisfyQueryRequestExecutor(var issue : XdIssue) : SearchRequestExecutor<Boolean>() {
    override fun filterContextIssueFolder(folder: Entity, context: IContext, me: Entity): Boolean? =
            true

    /**
     * Negated terms cannot be made true by setting a value, so they report failure and change
     * nothing.
     */
    override fun getValue(field: IField, value: IFieldValue<*>?, nodeIsPos: Boolean): Boolean {
        if (!nodeIsPos) {
            return false
        }

        // For a prototyped field, a project that lacks the field fails the term. A field that the
        // user cannot update aborts the whole request with a localized error.
        if (field.isPrototyped) {
            val proto = field.customFieldPrototype!!.toXd() as XdCustomFieldPrototype
            val projectCustomField = proto.getProjectCustomField(issue.project) ?: return false
            if (!projectCustomField.isAccessibleInIssue(Operation.UPDATE, issue)) {
                throw LocalizedLogicException(LocalizationObject("MakeSatisfyQeuryRequestExecutor.You_don_t_have_write_access_to_some_of_issue_fields"))
            }
        }

        if (field == predefinedFieldProject) {
            val project = value as ProjectFieldValue
            // The project term is not applied; it only checks that the issue is already in the
            // requested project.
            return project.matchingProject == issue.project
        }

        if (field == predefinedFieldVisibleTo) {
            val group = (value?.fieldValue) as? XdUserGroup
            val context = Context()
            context.selectedIssues = listOf(issue.entity)

            // The group is added only if it is one of the groups offered for visibility of this
            // issue. The term still reports success when the group is missing or not offered.
            if (group != null && visibilityOptionsProviderFactory.provider.getAllGroupsForVisibility(context).asQuery(XdUserGroup).contains(group)) {
                issue.permittedGroup.add(group)
            }

            return true
        }

        if (field is LinkTypeField) {
            val o = value?.fieldValue as XdIssue
            return tryAddLink(field, o)
        }

        if (field == predefinedFieldTag) {
            val name = value?.name ?: ""
            issue.addTag(name = name)
            return true
        }

        // All other fields write the value through the field itself, with the executor's context
        // and user.
        return field.setIssueValue(issue.entity, value, context, me)
    }

    override fun hasField(field: IField, nodeIsPos: Boolean): Boolean {
        return field.addHasField(issue.entity, nodeIsPos)
    }

    override fun and(left: Boolean, right: Boolean) = left && right

    override fun or(left: Boolean, right: Boolean) = left || right

    override fun getRangeValue(field: IField, leftValues: List<IFieldValue<*>>?, rightValues: List<IFieldValue<*>>?, nodeIsPos: Boolean, assertMaxValues: (values: Int) -> Unit): Boolean? {
        var values = 0
        return (leftValues ?: emptyList()).fold((null as Boolean?), { issues, leftValue ->
            values++
            assertMaxValues(values)
            // Only the left values are applied, one getValue per value, and each is counted toward
            // the value limit first.
            union(issues, getValue(field, leftValue, nodeIsPos))
        })
    }

    override fun filterText(pos: Boolean, query: String): Boolean = false

    private fun tryAddLink(link: LinkTypeField, issue: XdIssue): Boolean {
        val project = this.issue.project
        val linkedProject = issue.project
        // The user must hold the link permission in every project involved. When both issues share
        // a project it is checked once, otherwise in both projects.
        val projects = if (project == linkedProject) arrayOf(project) else arrayOf<XdProject>(linkedProject, project)
        if (!me.toXd<XdUser>().hasPermissionInProject(Permission.LINK_ISSUE, *projects)) {
            return false
        }

        val directedLink = link.link
        // For any direction other than inward, this issue is the link source. For inward links the
        // roles swap, so the other issue links to this one.
        if (directedLink.direction != LinkDirection.INWARD) {
            directedLink.prototype.toXd<XdIssueLinkPrototype>().link(this.issue, issue)
        } else {
            directedLink.prototype.toXd<XdIssueLinkPrototype>().link(issue, this.issue)
        }
        return true
    }

    /**
     * Each filter group seen in either map must have a positive result of true and a negative
     * result that is not true. A missing positive counts as true and a missing negative as false.
     * For example, pos {A: true} and neg {A: true} give false.
     */
    override fun merge(): Boolean =
            (pos.keys + neg.keys).fold(true, { status, filterGroup ->
                val p = pos[filterGroup] ?: true
                val n = neg[filterGroup] ?: false
                status && p && !n
            })

    /**
     * Here empty() gives true, while the matching executor gives false.
     */
    override fun empty() = true
}
