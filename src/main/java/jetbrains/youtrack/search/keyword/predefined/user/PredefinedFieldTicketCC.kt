/*
 * Declares an issue-only field, since articleFieldFilter is null, that is offered only where the
 * logged-in user can read a helpdesk project. Its values are parsed through the user and custom
 * tree keys. It also implements IUserField, and both tree-key lookups start from the IUserField
 * default and then append the injected customTreeKey. customTreeKey is kept as a property for
 * those overrides, while userTreeKey only reaches the superclass constructor.
 */
package jetbrains.youtrack.search.keyword.predefined.user

import jetbrains.charisma.keyword.IUserField
import jetbrains.charisma.parser.UserTreeKey
import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.CustomTreeKey
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.search.keyword.predefined.PredefinedField

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldTicketCC")
class PredefinedFieldTicketCC(
        @Autowired userTreeKey: UserTreeKey,
        @Autowired val customTreeKey: CustomTreeKey
) : PredefinedField(
    2750,
    "predefined_field.ticket_cc",
    arrayOf(userTreeKey, customTreeKey),
    issueFieldFilter = TicketCCFieldFilter(),
    articleFieldFilter = null
), IUserField {
    /**
     * super<IUserField> calls the interface default rather than PredefinedField's implementation,
     * and customTreeKey is then added as the last element.
     */
    override fun getTreeKeys(ctx: IContext): Iterable<PrefixIterableKey<*>> {
        return super<IUserField>.getTreeKeys(ctx) + customTreeKey
    }

    /**
     * Command parsing gets the same list shape as search: IUserField's command keys followed by
     * customTreeKey.
     */
    override fun getCommandTreeKeys(ctx: ICommandContext): Iterable<PrefixIterableKey<*>> {
        return super<IUserField>.getCommandTreeKeys(ctx) + customTreeKey
    }

    // Only available when some helpdesk project is readable by the current user
    override fun isAccessible(contextProjects: Iterable<XdProject>?): Boolean {
        // A null context scans all helpdesk projects in the database, while a given context checks
        // only those projects; any readable helpdesk project makes the result true.
        return if (contextProjects == null) {
            XdProject.filter { it.type eq XdProjectType.HELPDESK }.asSequence().any {
                it.isAccessible(Operation.READ, loggedInUser)
            }

        } else {
            contextProjects.any { it.type == XdProjectType.HELPDESK && it.isAccessible(Operation.READ, loggedInUser) }
        }
    }
}
