/*
 * Registers the search prefix trees and keeps the "me" tree in step with the server language.
 * PlatformPrefixTreeCreator receives each tree's key bean by injection and stores one tree under
 * each key in a single addPrefixTreeTo pass. Trees put in with putTree are filled in memory, while
 * putReadOnlyTree takes views that query the store as they are walked. MeValueInstaller adds and
 * removes its values through the shared trees under the "me" key.
 */
package jetbrains.charisma.parser

import java.util.Locale
import jetbrains.charisma.customfields.complex.group.parser.GroupFieldValue
import jetbrains.charisma.keyword.article.ArticleIdPrefixIterable
import jetbrains.charisma.keyword.article.ArticleIdTreeKey
import jetbrains.charisma.keyword.issue.DocumentTypeFieldValue
import jetbrains.charisma.keyword.issue.DocumentTypeTreeKey
import jetbrains.charisma.keyword.issue.IssueIdPrefixIterable
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.keyword.issue.IssueNumberPrefixIterable
import jetbrains.charisma.keyword.issue.IssueNumberTreeKey
import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.charisma.parser.filter.CompositePrefixIterable
import jetbrains.charisma.parser.filter.EntityNamePrefixIterable
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.charisma.parser.filter.TagFieldValue
import jetbrains.charisma.parser.filter.UntaggedFieldValue
import jetbrains.charisma.persistent.issueFolders.SavedQueryFieldValue
import jetbrains.charisma.watchfolder.SavedQueryTreeKey
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Registers the trees of users (and users not in the user tree), "me" (filled by [MeValueInstaller]), groups, tags,
 * saved searches, document ids, issue numbers and document types.
 */
@Component
class PlatformPrefixTreeCreator : IPrefixTreeCreator {
    /**
     * Injected key beans; each one is the handle under which addPrefixTreeTo stores exactly one
     * tree.
     */
    @Autowired lateinit var userTreeKey: UserTreeKey
    @Autowired lateinit var myTreeKey: MyTreeKey
    @Autowired lateinit var userGroupTreeKey: UserGroupTreeKey
    @Autowired lateinit var tagTreeKey: TagTreeKey
    @Autowired lateinit var savedQueryTreeKey: SavedQueryTreeKey
    @Autowired lateinit var issueIdTreeKey: IssueIdTreeKey
    @Autowired lateinit var issueNumberTreeKey: IssueNumberTreeKey
    @Autowired lateinit var notInstalledUsersTreeKey: NotInstalledUsersTreeKey
    @Autowired lateinit var articleIdTreeKey: ArticleIdTreeKey
    @Autowired lateinit var documentTypeTreeKey: DocumentTypeTreeKey
    @Autowired lateinit var userPrefixTreeCreator: UserPrefixTreeCreator

    override fun getOrdinal() = 20

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        // The two location arguments are MAJOR for the user, "me", group, tag and saved-search
        // trees, and NONE for the not-installed-user, id, number and document-type trees.
        val major = TreeKeyLocation.MAJOR
        // Only the user, "me" and document-type trees go in through putTree; every other tree is
        // registered read-only.
        trees.putTree(userTreeKey, userPrefixTreeCreator.createUserTree(), major, major, null)
        trees.putReadOnlyTree(
            notInstalledUsersTreeKey, userPrefixTreeCreator.createNotInstalledUsersTree(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null
        )
        // Starts empty; MeValueInstaller fills it with "me" and its localized name.
        trees.putTree(myTreeKey, prefixIterableFactory.createPrefixTree<Any>(), major, major, null)
        // Group names are read from the store on each walk, with no visibility filter.
        val groups = EntityNamePrefixIterable(XdUserGroup, { listOf(it.name) }, ::GroupFieldValue)
        trees.putReadOnlyTree(userGroupTreeKey, groups, major, major, null)
        val untagged = prefixIterableFactory.createPrefixTree<Any>()
        // The untagged value has no entity behind it, so it lives in a small tree of its own,
        // keyed by the localized message.
        localizer.localizedMsg("jetbrains.yoturack.keyword_installer.tags.untagged").let { untagged.addValue(it, UntaggedFieldValue(it)) }
        // Tags are filtered on every walk to those the current user may read; groups and saved
        // searches get no such filter.
        val tags = EntityNamePrefixIterable(XdIssueTag, { listOf(it.name) }, ::TagFieldValue) { it.isAccessible(Operation.READ) }
        // One walk covers both parts, so a typed prefix can reach real tags and the untagged word
        // together.
        trees.putReadOnlyTree(tagTreeKey, CompositePrefixIterable(tags, untagged), major, major, null)
        val savedQueries = EntityNamePrefixIterable(XdSavedQuery, { listOf(it.name) }, ::SavedQueryFieldValue)
        trees.putReadOnlyTree(savedQueryTreeKey, savedQueries, major, major, null)
        // The id and number iterables resolve typed text against the store when walked and hold no
        // nodes.
        trees.putReadOnlyTree(issueIdTreeKey, IssueIdPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putReadOnlyTree(issueNumberTreeKey, IssueNumberPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        trees.putReadOnlyTree(articleIdTreeKey, ArticleIdPrefixIterable(), TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
        val types = prefixIterableFactory.createPrefixTree<Any>()
        // Types without a name are skipped rather than stored under a null key.
        DocumentTypeFieldValue.all().forEach { v -> v.name?.let { types.addValue(it, v) } }
        trees.putTree(documentTypeTreeKey, types, TreeKeyLocation.NONE, TreeKeyLocation.NONE, null)
    }
}

/** Puts "me" and its name in the server language into the "me" tree, and renames it when the language changes. */
@Component
class MeValueInstaller(@Autowired myTreeKey: MyTreeKey) :
    PrefixTreeInstaller<String, MeFieldValue>(myTreeKey), IPrefixTreeInstaller, ITranslator {
    /**
     * Returns "me" plus the localized word. distinct drops the repeat when the locale's word is
     * also "me", so it is not added twice.
     */
    private fun names(locale: Locale) = listOf("me", localizer.getMsgInLocale("youtrack.single_user_field_type.me", locale)).distinct()

    /**
     * Each name gets its own MeFieldValue, and these all compare equal to one another.
     */
    override fun install() = names(localizer.serverLocale).forEach { add(treeKey, it, MeFieldValue(it)) }

    /**
     * The predicate accepts every value, so anything stored under an old name goes. install then
     * reads localizer.serverLocale, not toLocale.
     */
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        names(fromLocale).forEach { remove(treeKey, it) { _: MeFieldValue -> true } }
        install()
    }
}
