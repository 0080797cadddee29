/*
 * Declares a visibility field for issues and articles, filtered by IssueVisibleToFieldFilter for
 * issues and a VisibleToFieldFilter over XdArticle for articles. The constructor passes four tree
 * keys to PredefinedField. Because the class implements IUserField, both tree-key lookups start
 * from IUserField's defaults and then append the group and custom keys. userGroupTreeKey and
 * customTreeKey are kept as properties so those overrides can reach them.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.charisma.keyword.IUserField
import jetbrains.charisma.parser.MyTreeKey
import jetbrains.charisma.parser.UserGroupTreeKey
import jetbrains.charisma.parser.UserTreeKey
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.CustomTreeKey
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldVisibleTo")
class PredefinedFieldVisibleTo(
        @Autowired val userGroupTreeKey: UserGroupTreeKey,
        @Autowired userTreeKey: UserTreeKey,
        @Autowired myTreeKey: MyTreeKey,
        @Autowired val customTreeKey: CustomTreeKey
) : PredefinedField(
        2700,
        "predefined_field.visible_to",
        arrayOf(userGroupTreeKey, userTreeKey, myTreeKey, customTreeKey),
        issueFieldFilter = IssueVisibleToFieldFilter(),
        articleFieldFilter = VisibleToFieldFilter(XdArticle.Companion)
), IUserField {

    /**
     * The group key is appended before the custom key, so both follow whatever IUserField supplies
     * for the context.
     */
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        return super<IUserField>.getTreeKeys(ctx) + userGroupTreeKey + customTreeKey
    }

    /**
     * Command parsing uses the same order: IUserField's command keys, then the group key, then the
     * custom key.
     */
    override fun getCommandTreeKeys(ctx: ICommandContext): Iterable<PrefixIterableKey<*>> {
        return super<IUserField>.getCommandTreeKeys(ctx) + userGroupTreeKey + customTreeKey
    }
}
