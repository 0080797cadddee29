/*
 * Collects search conditions and renders them as one query string. The append methods record
 * values in insertion-ordered collections: field values go into a pair of include and exclude
 * lists for each field, 'has' aliases into two sets, and bare values into two more sets. toQuery
 * emits the field clauses first, then one combined has clause, then the bare values. Duplicates
 * collapse in the sets but are kept in the field lists.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.keyword.BeansKt
import jetbrains.charisma.parser.search.QueryBuilder
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.api.search.RenderingUtil
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag

class QueryBuilderImpl : QueryBuilder {
    /**
     * Keyed by field name. The first list holds values to include and the second values to
     * exclude, so state with Open included and Fixed excluded renders as state: Open, -Fixed when
     * neither name needs braces.
     */
    private val fields = LinkedHashMap<String, Pair<MutableList<String>, MutableList<String>>>()
    private var hasFields = LinkedHashSet<String>()
    private var negativeHas = LinkedHashSet<String>()
    private val positiveAloneValues = LinkedHashSet<String>()
    private val negativeAloneValues = LinkedHashSet<String>()

    override fun appendBy(user: XdUser): QueryBuilderImpl {
        return appendUser(BeansKt.predefinedFieldBy, user)
    }

    override fun appendVoter(user: XdUser) = appendUser(BeansKt.predefinedFieldVotedBy, user)

    override fun appendProject(project: XdProject) = append(BeansKt.predefinedFieldProject, project.name)

    override fun appendTag(tag: XdIssueTag) = append(BeansKt.predefinedFieldTag, tag.name)

    override fun appendPositiveHas(field: IField): QueryBuilderImpl = appendHas(field, true)

    override fun appendNegativeHas(field: IField): QueryBuilder = appendHas(field, false)

    override fun appendPositiveHas(field: String): QueryBuilder = apply {
        hasFields.add(field)
    }

    override fun appendNegativeHas(field: String): QueryBuilder = apply {
        negativeHas.add(field)
    }

    private fun appendHas(field: IField, pos: Boolean): QueryBuilderImpl {
        // Only an alias flagged isHas is used. A field without such an alias throws
        // IllegalArgumentException and records nothing.
        val alias = field.aliases.firstOrNull { it.isHas }?.alias ?: throw IllegalArgumentException()
        if (pos) {
            hasFields.add(alias)
        } else {
            negativeHas.add(alias)
        }
        return this
    }

    override fun appendLinks(issue: XdIssue) = append(BeansKt.predefinedFieldLinks, issue.idReadable)

    override fun appendPositiveAloneValue(value: String) = apply {
        positiveAloneValues.add(value)
    }

    override fun appendNegativeAloneValue(value: String) = apply {
        negativeAloneValues.add(value)
    }

    private fun appendUser(userField: IField, user: XdUser): QueryBuilderImpl {
        return append(userField, user.login)
    }

    fun toQuery(): String {
        val builder = StringBuilder()
        for ((key, values) in fields.entries) {
            val field = key.maybeWrapField()
            builder.append(field).append(": ")
            // Included values come before excluded ones, and each excluded value gets a leading
            // minus.
            val value = values.first.map { value -> value.maybeWrapValue() }.toMutableList().plus(
                    values.second.map { value -> "-" + value.maybeWrapValue() })
            builder.append(value.joinToString(", "))
            builder.append(' ')
        }
        if (hasFields.isNotEmpty() || negativeHas.isNotEmpty()) {
            // All positive and negative has aliases share one clause, named by the first alias of
            // the predefined has field.
            val hasField = BeansKt.predefinedFieldHas.aliases.firstOrNull()?.let { alias -> alias.alias }
            builder.append(hasField).append(": ")
            val value = hasFields.map { value -> value.maybeWrapValue() }.toMutableList().plus(
                    negativeHas.map { value -> "-" + value.maybeWrapValue() })
            builder.append(value.joinToString(", "))
            builder.append(' ')
        }
        // Bare positive values render with a leading hash and bare negative ones with a minus,
        // after all clauses.
        for (v in positiveAloneValues) {
            builder.append("#" + v.maybeWrapValue() + " ")
        }
        for (v in negativeAloneValues) {
            builder.append("-" + v.maybeWrapValue() + " ")
        }

        // Every piece ends in a space, so trimming removes the trailing separator.
        return builder.trim().toString()
    }

    override fun append(field: IField, value: String?): QueryBuilderImpl {
        // Uses the field's first alias, and first() throws if the field has no aliases.
        appendPositive(field.aliases.first().alias, value)
        return this
    }

    override fun appendPositive(field: String, value: String?): QueryBuilderImpl {
        appendValue(field, value, true)
        return this
    }

    override fun appendNegative(field: String, value: String): QueryBuilderImpl {
        appendValue(field, value, false)
        return this
    }

    /**
     * Field names containing and/or keywords, or judged complex, are wrapped in braces.
     */
    private fun String.maybeWrapField() = if (LiteralUtils.containsAndOr(this) || RenderingUtil.isComplexFieldName(this)) "{" + this + '}' else this
    private fun String.maybeWrapValue() = if (RenderingUtil.isComplexValueName(this)) "{" + this + '}' else this

    private fun appendValue(field: String?, value: String?, pos: Boolean) {
        // Null or empty fields and null or blank values are ignored, so no empty clause is ever emitted.
        if (field.isNullOrEmpty() || value.isNullOrBlank()) {
            return
        }

        // The pair is created only on the first kept value, so a field whose values were all
        // ignored never appears in the query.
        val (positive, negative) = fields.getOrPut(field!!, { ArrayList<String>() to ArrayList<String>() })

        (if (pos) positive else negative).add(value!!.trim { it <= ' ' })
    }
}
