/*
 * Rewrites stored issue queries and command strings, then translates an entity, as a one-off
 * refactoring that does work only when the server locale equals a target locale. apply checks the
 * locale and isChangeRequired, then walks every query provider and every command provider, each in
 * its own transaction, and calls translateEntity last. Queries are parsed as the root user under a
 * temporary server principal and printed back through a subclass-supplied printer, with provider
 * placeholders swapped out before parsing and restored after. Subclasses supply the locale, the
 * change check, the command replacements, the printer and, optionally, a predefined-field
 * substitution.
 */
package jetbrains.youtrack.search.refactoring

import java.util.Locale

import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.l10n.EntityWithQueries
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.search.maintenance.EntitiesWithCommandsProviders
import jetbrains.youtrack.search.maintenance.EntitiesWithQueriesProviders
import jetbrains.youtrack.search.parser.issue.IssuesParseResultImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.charisma.service.userService
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.core.security.principalManager

import kotlin.Pair

import mu.KLogging

abstract class AbstractRefactoringRenamePersistentEntityProperty: XdRefactoring() {
    /**
     * If true, a query that fails to parse is checked for a predefined field, which is replaced
     * with the corresponding one for the target locale.
     */
    open val tryReplacePredefined = false

    /**
     * apply opens its own transactions step by step, so no enclosing transaction is requested.
     */
    override fun requireTnx(): Boolean = false

    abstract val targetLocale: Locale

    abstract fun isChangeRequired(): Boolean

    abstract fun translateEntity()

    abstract val commandReplacements: List<Pair<String, String>>

    override fun apply() {
        // On any other locale, the refactoring is marked applied without touching stored data.
        if (localizer.locale != targetLocale) {
            transactional {
                markApplied()
            }
            return
        }
        val changeRequired = transactional {
            isChangeRequired()
        }

        if (!changeRequired) {
            transactional {
                markApplied()
            }
            return
        }

        // Each provider is handled in a separate transaction, so its changes commit on their own
        // rather than with all the other providers.
        entitiesWithQueries.providers.forEach { provider ->
            transactional {
                provider.entitiesWithQueries.forEach { processProvider(it) }
            }
        }

        entitiesWithCommands.providers.forEach { provider ->
            transactional {
                provider.entitiesWithCommands.forEach { processCommandProvider(it) }
            }
        }

        // The entity is translated only after all stored queries and commands have been rewritten.
        transactional {
            translateEntity()
        }
    }

    private val entitiesWithQueries: EntitiesWithQueriesProviders
        get() = ServiceLocator.getBean("entitiesWithQueriesProviders") as EntitiesWithQueriesProviders

    private val entitiesWithCommands: EntitiesWithCommandsProviders
        get() = ServiceLocator.getBean("entitiesWithCommandsProviders") as EntitiesWithCommandsProviders

    /**
     * Applies commandReplacements in list order, ignoring case, to every String property named by
     * the provider; null or non-String values are skipped. For example, the pair ("fix", "Fix")
     * turns "fixed" into "Fixed". Every String property is written back, even when unchanged.
     */
    private fun processCommandProvider(provider: EntityWithQueries) {
        val queryPropertyNames = provider.queryPropertyNames
        provider.entities.map { it.entity }.forEach { entity ->
            queryPropertyNames.forEach { prop ->
                val oldValue = entity.getProperty(prop) as? String ?: return@forEach
                var value = oldValue
                commandReplacements.forEach { (key, newValue) ->
                    value = value.replace(key, newValue, ignoreCase = true)
                }
                entity.setProperty(prop, value)
            }
        }
    }

    private fun processProvider(provider: EntityWithQueries) {
        logger.info("Updating translation for ${provider.entityType}")

        val queryPropertyNames = provider.queryPropertyNames
        provider.entities.map { it.entity }.forEach { entity ->
            queryPropertyNames.forEach { prop ->
                val oldQuery = entity.getProperty(prop) as? String ?: return@forEach

                // Blank queries are left exactly as stored.
                var queryForTranslation = oldQuery

                if (queryForTranslation.isNotBlank()) {
                    // Placeholder keys become their values so the parser sees a parsable query;
                    // after printing, each value is turned back into its key.
                    provider.placeHolderReplace.forEach { (key, value) ->
                        queryForTranslation = queryForTranslation.replace(key, value)
                    }

                    var query = updateQuery(queryForTranslation, tryReplacePredefined)
                    provider.placeHolderReplace.forEach { (key, value) ->
                        query = query.replace(value, key)
                    }
                    // A blank result is not written, so the stored query keeps its old text.
                    if (query.isNotBlank()) {
                        val newQuery: String = query
                        if (oldQuery != newQuery) {
                            logger.info {
                                "Query '$oldQuery' translated into '$newQuery' " +
                                        "for ${provider.entityType} and property $prop"
                            }
                        }
                        entity.setProperty(prop, newQuery)
                    }
                }
            }
        }
    }

    /**
     * replace field predefined in targetLocale but has other id in source locale
     */
    open fun replacePredefinedField(query: String): String? = query

    /**
     * Parses as root with a temporary server principal, which the finally block always unsets. A
     * clean parse returns the printer's output, or the input if the printer yields null. On
     * errors, the input is returned unchanged unless substitution is allowed. In that case,
     * replacePredefinedField is tried once; if its result parses cleanly, the method recurses with
     * the flag false, so at most one substitution is attempted.
     */
    private fun updateQuery(query: String, tryReplacePredefined: Boolean = false): String {
        var parseResult: IssuesParseResultImpl? = null
        var searchContext: ISearchContext? = null
        var parseErrors: Iterable<*>? = null
        val user = userService.root

        try {
            principalManager.setTemporaryServerPrincipal(user)

            searchContext = contextFactory.createSearchContext(user)
            //only issue queries should be present in persistent
            parseResult = issueSearchParser.parse(null, query, searchContext) as IssuesParseResultImpl
            parseErrors = parseResult.parseErrors
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }

        if (parseErrors?.any() == true) {
            if (tryReplacePredefined) {
                val newQuery = replacePredefinedField(query)
                val isCanBeParsed = try {
                    principalManager.setTemporaryServerPrincipal(user)
                    searchContext = contextFactory.createSearchContext(user)
                    //only issue queries should be present in persistent
                    issueSearchParser.parse(null, newQuery, searchContext).parseErrors?.any() != true
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
                // The substitute is used only if it is non-null and parsed without errors;
                // otherwise the original query is kept.
                if (newQuery != null && isCanBeParsed) {
                    return updateQuery(newQuery, false)
                }
                return query
            }
            return query
        }
        // parseResult is set here because the first parse returned without throwing.
        return parseResult!!.parseTree.accept(createSearchRequestPrinter()) ?: query
    }

    abstract fun createSearchRequestPrinter(): ReplacingSearchRequestPrinter

    companion object : KLogging()
}
