/*
 * Inserts spaces around the ".." range operator in saved search queries. apply selects saved
 * queries whose text contains "..", rewrites each one in batches through getFixedQuery and then
 * marks the refactoring applied. getFixedQuery always applies the rewrite, without first checking
 * the stored text for errors. It keeps the rewritten text only when it parses without errors under
 * the owner's search context, and returns the original text otherwise.
 */
package jetbrains.youtrack.search.refactoring

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.exodus.query.PropertyContains
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.dbName

/**
 * This refactoring adds extra space between inner query parts
 */
@Suppress("unused")
class RefactoringAddExtraSpacesToRanges: XdRefactoring() {

    override fun apply() {
        XdSavedQuery.query(
            PropertyContains(XdSavedQuery::query.dbName, "..", true)
                .or(PropertyContains(XdSavedQuery::query.dbName, "..", true))
        ).toList().processInBatches {
            it.query = getFixedQuery(it.owner, it.query)
        }
        markApplied()
    }

    fun getFixedQuery(owner: XdUser?, query: String?): String? {
        query ?: return null
        try {
            // The temporary principal is the query's owner, and the finally block always resets
            // it.
            principalManager.setTemporaryServerPrincipal(owner)
            // Trace for "{a b}..3": the first replace gives "{a b} ..3", and the regex then turns
            // "..3" into ".. 3". A plain "1..3" becomes "1.. 3". Text with ".." already followed
            // by whitespace is left unchanged.
            val fixedQuery: String = query
                .replace("}..", "} ..") // {a b}..3
                .replace(Regex("""\.\.\S""")) { matchResult: MatchResult -> ".. ${matchResult.value.last()}" } // 1..3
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
