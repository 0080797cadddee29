package jetbrains.charisma.customfields.complex.group.parser

import jetbrains.charisma.parser.filter.XdEntityFieldValue
import jetbrains.youtrack.core.persistent.user.XdUserGroup

/** A user group as a query value. */
class GroupFieldValue(group: XdUserGroup) : XdEntityFieldValue<XdUserGroup>(group, group.name, null)
