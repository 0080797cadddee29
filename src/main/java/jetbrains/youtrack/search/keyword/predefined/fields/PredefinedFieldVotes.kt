/*
 * Registers the votes search field as a Spring service, accepting integer and open-range keys. Its
 * filtering applies only to issues through `IssueVotesFieldFilter`, because its article filter is
 * null.
 */
package jetbrains.youtrack.search.keyword.predefined.fields

import jetbrains.charisma.customfields.parser.OpenRangeTreeKey
import jetbrains.charisma.customfields.simple.integer.IntegerTreeKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.search.keyword.predefined.PredefinedField
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("predefinedFieldVotes")
class PredefinedFieldVotes(@Autowired integerTreeKey: IntegerTreeKey, @Autowired openRangeTreeKey: OpenRangeTreeKey) : PredefinedField(2150, "predefined_field.votes", arrayOf<PrefixIterableKey<*>>(integerTreeKey, openRangeTreeKey), issueFieldFilter = IssueVotesFieldFilter(), articleFieldFilter = null)
