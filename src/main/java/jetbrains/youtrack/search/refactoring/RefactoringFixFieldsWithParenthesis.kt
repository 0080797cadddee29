/*
 * Finds custom field names holding a parenthesis and, in saved queries containing "(" that fail to
 * parse for their owner, puts those names in braces where they stand before a colon, keeping the
 * rewrite only if it then parses.
 */
package jetbrains.youtrack.search.refactoring

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.exodus.query.PropertyContains
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.dbName

/**
 * Puts in braces the names of fields with a parenthesis, such as "Estimation (days): 3", in saved
 * queries that no longer parse because of it.
 */
class RefactoringFixFieldsWithParenthesis : XdRefactoring() {

    override fun apply() {
        // With no such field names no query is read, but the refactoring is still marked applied.
        val names = XdCustomFieldPrototype.all().asSequence().map { it.name }.filter { it.contains('(') || it.contains(')') }.toList()
        if (names.isNotEmpty()) {
            XdSavedQuery.query(PropertyContains(XdSavedQuery::query.dbName, "(", true)).toList().processInBatches {
                it.query = getFixedQuery(it.owner, it.query, names)
            }
        }
        markApplied()
    }

    private fun getFixedQuery(owner: XdUser?, query: String?, names: List<String>): String? {
        query ?: return null
        try {
            // Parsing runs as the query's owner; finally clears the principal even when parsing
            // throws.
            principalManager.setTemporaryServerPrincipal(owner)
            // Queries that already parse are left as they are.
            if (issueSearchParser.parse(null, query, contextFactory.createSearchContext(owner)).syntaxErrors.isEmpty()) {
                return query
            }
            var fixedQuery: String = query
            names.forEach { name ->
                // the bare name in front of a colon, not one already in braces
                val bare = Regex("(?<!\\{)" + Regex.escape(name) + "(?=\\s*:)", RegexOption.IGNORE_CASE)
                // escapeReplacement keeps a $ or \ in a name literal.
                fixedQuery = bare.replace(fixedQuery, Regex.escapeReplacement("{$name}"))
            }
            // If braces do not make it parse, the original text is kept.
            return if (issueSearchParser.parse(null, fixedQuery, contextFactory.createSearchContext(owner)).syntaxErrors.isEmpty()) {
                fixedQuery
            } else {
                query
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }
}
