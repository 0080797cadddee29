/*
 * Supplies the saved searches that have a query, as one group labelled SavedSearch whose query
 * text lives in the query property. The sequence is rebuilt on every read.
 */
package jetbrains.youtrack.search.parser

import jetbrains.youtrack.api.l10n.EntityWithQueries
import jetbrains.youtrack.api.l10n.EntityWithQueriesProvider
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
class SavedSearchQueriesProvider: EntityWithQueriesProvider {
    override val entitiesWithQueries: Sequence<EntityWithQueries> get() {
        return sequenceOf(EntityWithQueries("SavedSearch",
                XdSavedQuery.filter { it.query.ne(null) }.asSequence(),
                listOf("query")))
    }
}
