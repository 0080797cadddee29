package jetbrains.youtrack.workflow.parser

import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import org.springframework.stereotype.Component

/** The key of the prefix tree of workflow actions (the values of the `action:` field). */
@Component("statelessEventTreeKey")
class StatelessEventTreeKey : IdentityPrefixCollectionKey<Any>
