/*
 * Orders a query of project documents by the sort properties of a parsed search. The overriding
 * sort takes the first context folder, if there is one, and asks the parse result for its sort
 * properties. It passes them, with the search context, to the second sort, which applies at most
 * four of them to the query in turn.
 */
package jetbrains.youtrack.search.parser

import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.ParseResultUtil
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.core.persistent.XdProjectDocument
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import mu.KLogging
import org.springframework.stereotype.Service

@Service("parseResultUtil")
class ParseResultUtilImpl : ParseResultUtil {

    override fun <T> sort(entityType: XdEntityType<out T>,
                          documents: XdQuery<out T>,
                          parseResult: IParseResult<T>): XdQuery<T> where T : XdEntity, T : XdProjectDocument {
        val contextFolder = parseResult.context.contextFolders?.firstOrNull()
        return sort(entityType, documents, parseResult.getSortProperties(contextFolder, true), parseResult.context)
    }

    fun <T> sort(entityType: XdEntityType<out T>,
                 documents: XdQuery<out T>,
                 sortProperties: Iterable<SortProperty<T>>, context: ISearchContext): XdQuery<T> where T : XdEntity, T : XdProjectDocument {
        // Properties after the fourth are dropped. An empty list leaves the query unsorted and
        // returns it as given.
        val limited = sortProperties.take(4)
        // The first sort property is applied last, so it has the highest priority
        return limited.foldRight(documents, { x, acc -> x.sort(acc, context) })
    }

    companion object : KLogging()
}
