package jetbrains.youtrack.start

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.customfields.CustomFieldType
import jetbrains.charisma.customfields.EntityFieldType
import jetbrains.charisma.customfields.persistence.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdStateField
import jetbrains.charisma.customfields.persistence.fields.XdVersionField
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.article.persistent.comments
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.persistent.XdAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.persistent.voters
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.joda.time.DateTime
import java.io.InputStream
import java.util.Locale

/**
 * Fills the store from a JSON data file (see `src/main/resources/data/sample.json`): groups, users,
 * organizations, projects, custom fields with their values, link types, tags, issues with field values,
 * comments, attachments, votes and links, saved queries and articles. Runs in the caller's transaction.
 */
object DataLoader {
    fun load(input: InputStream) {
        val data = ObjectMapper().readTree(input)
        // Group names key the map; with a duplicate name, the last group wins.
        val groups = data["groups"].associate { g ->
            g.text("name") to XdUserGroup.new { name = g.text("name"); allUsersGroup = g.flag("allUsers") }
        }
        val users = data["users"].associate { u ->
            val user = XdUser.new {
                login = u.text("login")
                fullName = u.text("fullName")
                email = u["email"]?.asText()
                if (u.flag("reporter")) type = XdUserType.REPORTER
            }
            // An unknown group name throws.
            u["groups"].strings().forEach { groups.getValue(it).users.add(user) }
            // Every user also joins each all-users group.
            groups.values.filter { it.allUsersGroup }.forEach { it.users.add(user) }
            user.login to user
        }
        val projects = data["projects"].associate { p ->
            p.text("shortName") to XdProject.new {
                shortName = p.text("shortName")
                name = p.text("name")
                // The team is the first reader group, or null when none is listed.
                team = groups[p["readers"].strings().firstOrNull()]
                p["readers"].strings().forEach { readers.add(groups.getValue(it)) }
            }
        }
        data["organizations"].each { o ->
            val organization = XdOrganization.new { name = o.text("name") }
            // Organizations come after projects and users, which they refer to by name.
            o["projects"].strings().forEach { projects.getValue(it).organization = organization }
            o["users"].strings().forEach { organization.users.add(users.getValue(it)) }
        }
        val fields = data["customFields"].associate { f ->
            val prototype = XdCustomFieldPrototype.new { name = f.text("name"); typeName = f.text("type") }
            // A bundle is made only when values are listed; otherwise the field has none.
            val bundle = f["values"]?.let { values ->
                XdBundle.new { name = f.text("name") }.also { bundle ->
                    values.forEachIndexed { i, v -> bundle.values.add(newBundleValue(prototype.type, v, i)) }
                }
            }
            f["projects"].strings().forEach { p ->
                XdProjectCustomField.new { this.prototype = prototype; project = projects.getValue(p); this.bundle = bundle }
            }
            // Keyed by name, because issues name their fields.
            prototype.name to (prototype to bundle)
        }
        val linkTypes = data["linkTypes"].associate { l ->
            l.text("name") to XdIssueLinkPrototype.new {
                name = l.text("name")
                sourceToTarget = l.text("outward")
                targetToSource = l.text("inward")
                // Directed only when the outward and inward names differ.
                directed = sourceToTarget != targetToSource
                aggregation = l.flag("aggregation")
                localizedName = l["localizedName"]?.asText()
            }
        }
        // An unknown owner leaves the tag without an owner.
        val tags = data["tags"].associate { t -> t.text("name") to XdIssueTag.new { name = t.text("name"); owner = users[t.text("owner")] } }
        val issues = data["issues"].associate { i ->
            val (project, number) = i.text("id").split("-")
            val issue = XdIssue.new {
                this.project = projects.getValue(project)
                numberInProject = number.toLong()
                summary = i.text("summary")
                description = i["description"]?.asText()
                reporter = users[i.text("reporter")]
                // Issues must have "created"; "updated" falls back to it.
                created = i.time("created")!!
                updated = i.time("updated") ?: created
                resolved = i.time("resolved")
            }
            // Each field name must be one of customFields.
            i["fields"]?.fields()?.forEach { (name, value) -> setField(issue, fields.getValue(name).first, fields.getValue(name).second, value, users) }
            // The tag is linked from both sides.
            i["tags"].strings().forEach { tags.getValue(it).let { tag -> issue.tags.add(tag); tag.issues.add(issue) } }
            i["comments"].each { c ->
                issue.comments.add(XdIssueComment.new { author = users[c.text("author")]; text = c.text("text"); created = c.time("created")!!; this.issue = issue })
            }
            i["attachments"].each { a -> issue.attachments.add(XdAttachment.new { name = a.text("name"); size = a["size"].asLong() }) }
            i["voters"].strings().forEach { issue.voters.add(users.getValue(it)) }
            // Votes equal the number of listed voters.
            issue.votes = issue.voters.size()
            i.text("id") to issue
        }
        // Links come after all issues, so both ends exist.
        data["links"].each { l -> linkTypes.getValue(l.text("type")).link(issues.getValue(l.text("source")), issues.getValue(l.text("target"))) }
        data["savedQueries"].each { q -> XdSavedQuery.new { name = q.text("name"); owner = users[q.text("owner")]; query = q.text("query") } }
        data["articles"].each { a ->
            val article = XdArticle.new {
                project = projects.getValue(a.text("project"))
                // The number follows the last dash: "DOC-3" gives 3.
                numberInProject = a.text("id").substringAfterLast("-").toLong()
                summary = a.text("summary")
                content = a["content"]?.asText()
                reporter = users[a.text("reporter")]
                // Unlike an issue, an article may lack "created".
                created = a.time("created")
                updated = a.time("updated") ?: created
            }
            a["comments"].each { c ->
                article.comments.add(XdArticleComment.new { author = users[c.text("author")]; text = c.text("text"); created = c.time("created")!!; this.article = article })
            }
        }
        // once the data is there, so that what follows the language (the built-in link roles) finds it
        data["locale"]?.let { XdApplicationMetaData.locale = Locale.forLanguageTag(it.asText()) }
    }

    private fun newBundleValue(type: CustomFieldType, value: JsonNode, index: Int): XdLocalizableField {
        // State and version values carry their flags; every other type gets enum values.
        val field = when ((type as EntityFieldType<*>).valueType) {
            XdStateField -> XdStateField.new { isResolved = value.flag("resolved") }
            XdVersionField -> XdVersionField.new { released = value.flag("released") }
            else -> XdEnumField.new()
        }
        return field.apply { name = value.text("name"); localizedName = value["localizedName"]?.asText(); ordinal = index }
    }

    /** Entity values are linked from the issue under the field's name, plain values kept in a property of that name. */
    private fun setField(issue: XdIssue, prototype: XdCustomFieldPrototype, bundle: XdBundle?, value: JsonNode, users: Map<String, XdUser>) {
        // A multi-valued field is given as an array, and a single value is wrapped.
        val values = if (value.isArray) value.toList() else listOf(value)
        // Dates are stored as epoch milliseconds, periods as longs and integers as ints. Users and
        // bundle values are linked.
        when (prototype.typeName) {
            "user", "user[*]" -> values.forEach { issue.entity.addLink(prototype.name, users.getValue(it.asText()).entity) }
            "date" -> issue.entity.setProperty(prototype.name, DateTime.parse(value.asText()).millis)
            "integer" -> issue.entity.setProperty(prototype.name, value.asInt())
            "period" -> issue.entity.setProperty(prototype.name, value.asLong())
            "string" -> issue.entity.setProperty(prototype.name, value.asText())
            else -> values.forEach { v ->
                val field = bundle!!.values.toList().first { it.name == v.asText() }
                // The value must match a bundle value's name exactly, or first throws.
                issue.entity.addLink(prototype.name, field.entity)
            }
        }
    }

    /**
     * A missing array counts as empty.
     */
    private fun JsonNode?.strings(): List<String> = this?.map { it.asText() } ?: emptyList()
    /**
     * For required keys only: a missing key fails here.
     */
    private fun JsonNode.text(name: String): String = this[name].asText()
    /**
     * A missing flag counts as false.
     */
    private fun JsonNode.flag(name: String): Boolean = this[name]?.asBoolean() ?: false
    /**
     * ISO-8601 text in epoch milliseconds, or null when missing.
     */
    private fun JsonNode.time(name: String): Long? = this[name]?.let { DateTime.parse(it.asText()).millis }
    /**
     * A missing array runs nothing.
     */
    private fun JsonNode?.each(action: (JsonNode) -> Unit) = this?.elements()?.forEach(action)
}
