package jetbrains.charisma.keyword.issue

import jetbrains.charisma.keyword.BaseDocumentIdFieldValue
import jetbrains.charisma.keyword.ProjectContextual
import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.XdEntityFieldValue
import jetbrains.charisma.parser.filter.EntityIdPrefixIterable
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.parser.api.IdentityPrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

interface IssueFieldValue : ProjectContextual {
    val issue: XdIssue?
}

abstract class BaseIssueIdFieldValue(issue: XdIssue) : BaseDocumentIdFieldValue<XdIssue>(issue, issue.idReadable), IssueFieldValue {
    override val issue: XdIssue? get() = fieldValue
    override val aloneField: IField? get() = predefinedFieldIssue
}

abstract class IssueIdFieldValue(issue: XdIssue) : BaseIssueIdFieldValue(issue) {
    class IssueIdFieldValueImpl(issue: XdIssue) : IssueIdFieldValue(issue)
}

/** "ABC-" typed as an id: every issue of project ABC. */
class EntityIdProjectMatcher(project: XdProject) : XdEntityFieldValue<XdProject>(project, project.shortName + "-", project.name), ProjectContextual {
    override val matchingProject: XdProject? get() = fieldValue
}

class DocumentTypeFieldValue(val projectType: XdProjectType?, val localizationKey: String) :
    EntityFieldValue<String>(localizationKey, localizer.localizedMsg(localizationKey), null, true) {
    companion object {
        fun all() = listOf(DocumentTypeFieldValue(null, "DocumentType.Issue")) +
            XdProjectType.all().asSequence().map { DocumentTypeFieldValue(it, "DocumentType." + it.name) }
    }
}

@Component("issueIdTreeKey")
class IssueIdTreeKey : IdentityPrefixCollectionKey<Any>

@Component("issueNumberTreeKey")
class IssueNumberTreeKey : IdentityPrefixCollectionKey<Any>

@Component("documentTypeTreeKey")
class DocumentTypeTreeKey : IdentityPrefixCollectionKey<Any>

class IssueIdPrefixIterable : EntityIdPrefixIterable<XdIssue>(XdIssue, { IssueIdFieldValue.IssueIdFieldValueImpl(it) })
