/*
 * Reads facts out of a parsed search request tree. It pulls out a lone issue id, splits a request
 * into single-term requests that do not conflict with a given project, and flattens a value node
 * into a plain list. The project check walks each term's categorized filters, then its negative
 * single values, then its positive single values. Two flags record whether any project restriction
 * was seen and whether one names the given project.
 */
package jetbrains.youtrack.search.parser

import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.search.SearchParser.*
import jetbrains.youtrack.search.antlr.descendantsOf

/**
 * Yields an issue only for a plain term expression with exactly one item that resolves to an issue
 * id; a two-item term yields null.
 */
fun SearchRequestContext.getSingleIssue(): XdIssue? = (expression() as? TermExpressionContext)?.term()?.termItem()?.let { termItems ->
    if (termItems.size == 1) {
        termItems.first().entityId()?.entityValue?.fieldValue as? XdIssue
    } else {
        null
    }
}

fun searchRequestPartWithoutDifferentProject(
        searchRequest: SearchRequestContext,
        project: XdProject
): List<SearchRequestContext> {
    // Linked filters are skipped, and each term that passes becomes its own request, so the list
    // is empty when no term suits.
    return searchRequest.descendantsOf<TermContext>(excludeLinkedFilters = true)
            .filter { checkTermSuitesProject(it, project) }
            .map { it.toSingleTermSearchRequest() }
}

/**
 * Alone values win; otherwise grouped values are flattened, and a null context gives an empty
 * list.
 */
fun getAllValues(ctx: ValueContext?): Iterable<Any> = ctx?.aloneValues
        ?: (ctx?.values?.values?.flatten() ?: emptyList())

val ValueContext.allValues: Iterable<Any>
    /**
     * The getter would otherwise compile to the same JVM signature as getAllValues above.
     */
    @JvmName("allValuesOf") get() = getAllValues(this)

// A term suits the project unless it excludes the project or is restricted to other projects only
private fun checkTermSuitesProject(search: TermContext, project: XdProject): Boolean {
    // Set once any project filter without MINUS lists at least one project.
    var hasMatchingProject = false
    // Set when such a filter or a positive value names this project.
    var hasAnotherProject = false

    search.termItem().flatMap { it.getRuleContexts(CategorizedFilterContext::class.java) }
            .forEach { categoryValue ->
                categoryValue.getRuleContexts(ValueAttributeFilterContext::class.java).forEach { v ->
                    val projects = v.value()
                            .values
                            .values
                            .flatten()
                            .filterIsInstance<ProjectFieldValue>()
                            .map { it.fieldValue as XdProject }
                    // MINUS absent means the filter includes the listed projects; present means it
                    // excludes them. A filter that lists no project restricts none.
                    if (v.MINUS() == null && projects.isNotEmpty()) {
                        hasAnotherProject = true
                        hasMatchingProject = hasMatchingProject || projects.contains(project)
                    } else {
                        if (projects.contains(project)) {
                            // An explicit exclusion of the project rejects the term at once.
                            return false
                        }
                    }
                }
            }

    val hasNegativeProject = search.termItem().flatMap { it.getRuleContexts(NegativeSingleValueContext::class.java) }
            .any { negativeValue ->
                negativeValue.value()
                        .aloneValues
                        .any { it is ProjectFieldValue && it.fieldValue == project }
            }
    if (hasNegativeProject) {
        return false
    }

    search.termItem().flatMap { it.getRuleContexts(PositiveSingleValueContext::class.java) }
            .forEach { positiveValue ->
                positiveValue.value()
                        .aloneValues
                        .forEach {
                            if (it is ProjectFieldValue) {
                                hasAnotherProject = true
                                hasMatchingProject = hasMatchingProject || it.fieldValue == project
                            }
                        }
            }

    // For a term restricted to projects A and B, project B gives true, project C gives false, and
    // a term with no project restriction gives true.
    return !hasAnotherProject || hasMatchingProject
}
