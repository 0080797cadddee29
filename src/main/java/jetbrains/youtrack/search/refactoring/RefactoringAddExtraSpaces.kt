/*
 * Rewrites saved search queries so that the words "and" and "or" (plain and default-locale forms)
 * are separated by a space from an adjacent parenthesis. apply selects saved queries whose text
 * contains a keyword touching a parenthesis, passes each one through getFixedQuery in batches,
 * stores the result and then marks the refactoring applied. getFixedQuery parses the query as its
 * owner would and inserts spaces only when the stored text has syntax errors. It keeps the new
 * text only if that text parses without errors.
 */
package jetbrains.youtrack.search.refactoring

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyContains
import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.None
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.dbName

/**
 * This refactoring adds extra space between inner query parts
 */
@Suppress("unused")
class RefactoringAddExtraSpaces: XdRefactoring() {

    override fun apply() {
        val keywords = setOf(
                LiteralUtils.and,
                LiteralUtils.andInDefaultLocale,
                LiteralUtils.or,
                LiteralUtils.orInDefaultLocale
        )
        // Each selected query is replaced by getFixedQuery's result, which is the original text
        // whenever the rewrite does not produce a clean parse.
        XdSavedQuery.query(getFilterNode(XdSavedQuery::query.dbName, keywords)).toList().processInBatches {
            it.query = getFixedQuery(it.owner, it.query, keywords)
        }
        markApplied()
    }

    private fun getFilterNode(propertyName: String, keywords: Set<String>): NodeBase {
        // The fold starts from None and ORs two contains-conditions per keyword, ")kw" and "kw(".
        // With four keywords, the filter therefore has eight alternatives.
        return keywords.fold<String, NodeBase>(None) { prefNode, keyword ->
            prefNode or PropertyContains(propertyName, ")$keyword", true) or
                    PropertyContains(propertyName, "$keyword(", true)
        }
    }

    private fun getFixedQuery(owner: XdUser?, query: String?, keywords: Iterable<String>): String? {
        query ?: return null
        try {
            // Parsing runs with the owner as a temporary principal so that names resolve in that
            // user's context. The finally block unsets the principal even if parsing throws.
            principalManager.setTemporaryServerPrincipal(owner)
            var fixedQuery: String = query
            // Text is changed only for queries that already fail to parse; for a valid query,
            // fixedQuery stays equal to query.
            if (issueSearchParser.parse(null, query, contextFactory.createSearchContext(owner)).syntaxErrors.isNotEmpty()) {
                // Example for keyword "and": "(a)and(b)" becomes "(a) and(b)" after the first
                // replace and "(a) and (b)" after the second. String.replace here matches
                // case-sensitively.
                keywords.forEach { keyword ->
                    fixedQuery = fixedQuery.replace(")$keyword", ") $keyword")
                    fixedQuery = fixedQuery.replace("$keyword(", "$keyword (")
                }
            }
            // If the spaced text still has errors, the original query is returned, so the stored
            // text stays as it was.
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
