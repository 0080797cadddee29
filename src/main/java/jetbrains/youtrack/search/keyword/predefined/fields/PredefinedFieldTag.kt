/*
 * Registers the tag search field as a Spring service and builds the list of tag values shown for
 * an issue. `getValues` passes the issue's tags to `tags`, which first applies the current user's
 * tag permissions and sorts by name. It then puts the user's star tag first when that tag is
 * visible, followed by the user's own explicit tags and then explicit tags owned by others. Each
 * tag is turned into a keyword through the prefix trees.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.TagTreeKey
import jetbrains.charisma.parser.filter.TagFieldValue
import jetbrains.charisma.persistent.issueFolders.starService
import jetbrains.charisma.service.watchFolderService
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.filterExplicit
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.sortedBy
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldTag")
class PredefinedFieldTag(@Autowired tagTreeKey: TagTreeKey) :
        PredefinedField(100, "predefined_field.tag", arrayOf<PrefixIterableKey<*>>(tagTreeKey), true, 20, IssueTagFilterField(), ArticleTagFilterField()) {

    override fun getValues(issue: XdIssue, me: XdUser, group: DateGrouping?): Iterable<IFieldValue<*>> {
        return tags(me, issue.tags)
    }

    private fun tags(meUser: XdUser, tags: XdQuery<XdIssueTag>): Iterable<IFieldValue<*>> {
        // The star check and the owner split both work on this permission-filtered query, so a tag
        // the user cannot see never appears in the result.
        val visibleTags = watchFolderService.applyTagPermissions(tags, meUser).sortedBy(XdIssueTag::name)

        val star = starService.findStar(meUser)
        // The star is kept only when it survives the permission filter; otherwise `favorites` is
        // null and no star is prepended.
        val favorites = if (star in visibleTags) star else null
        val explicit = visibleTags.filterExplicit()

        // The user's own tags and other users' tags are split here so that the concatenation below
        // lists the user's own tags first.
        val ownTags = explicit.query(XdIssueTag::owner eq meUser)
        val sharedTags = explicit.query(XdIssueTag::owner ne meUser)

        var result = ownTags + sharedTags

        // keep star first
        if (favorites != null) {
            // The star is added as a separate one-element query ahead of the rest, so it leads the
            // list.
            result = XdIssueTag.queryOf(favorites) + result
        }

        // A tag for which `findKeyWord` returns null is dropped rather than yielding a null value.
        return result.asIterable().mapNotNull { TagFieldValue.findKeyWord(prefixTrees, it) }
    }

    override val valueRenderer: FieldValueRenderer
        get() = TagValueRenderer

    override val valueType: String = TAG_FIELD_TYPE

    companion object {
        private const val TAG_FIELD_TYPE = "tag"
    }
}
