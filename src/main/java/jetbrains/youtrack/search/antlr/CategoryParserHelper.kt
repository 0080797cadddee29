/*
 * Resolves the parser's lookahead tokens against prefix trees, turning words into field values,
 * field names, entity IDs or sort fields for a search query. Each lookup walks a prefix iterator
 * from a tree root along the token's characters and keeps only values accepted by a predicate that
 * subclasses build from the query's search context and its context projects.
 * trySaveContextProjects adds non-negated project values to that context, so later lookups in the
 * same query are narrowed to those projects. Subclasses supply the entity type, the ID tree and
 * both predicate factories.
 */
package jetbrains.youtrack.search.antlr

import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldSortBy
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.PrefixCollectionKey
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.impl.CharSequenceIterable
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import org.antlr.v4.runtime.TokenStream

abstract class CategoryParserHelper(
    val prefixTrees: IPrefixTreesData,
    val valuePredicate: IPredicate,
    private val strict: Boolean = true
) {
    abstract val entityType: XdEntityType<*>
    protected abstract val entityIdTreeKey: PrefixCollectionKey<*, *>

    fun tryValues(
        searchContext: SearchQueryContext,
        fields: List<IField>,
        tokenStream: TokenStream
    ): Map<IField, List<Any>> {
        val result = HashMap<IField, List<Any>>()
        val word = tokenStream.LT(1).text

        fields.forEach { field ->
            val strict = this.strict && field.getFilter(entityType)?.supportStrictFiltering ?: false
            for (treeKey in field.getTreeKeys(searchContext.context)) {
                val localTreeValues = getValues(
                    treeKey, CharSequenceIterable(word),
                    createPredicate(
                        searchContext.context,
                        ISearchContext.Activity.PARSING_QUERY,
                        searchContext.projects,
                        field,
                        valuePredicate
                    )
                )
                // Fields whose trees yield nothing get no map entry, so an empty map means the
                // word matched no field.
                if (localTreeValues.isNotEmpty()) {
                    // Strict mode merges values from every tree key of the field; otherwise the
                    // first tree key with matches wins and the remaining keys are skipped.
                    if (strict) {
                        val currentValues = result[field]
                        if (currentValues != null) {
                            result[field] = currentValues + localTreeValues
                        } else {
                            result[field] = localTreeValues
                        }
                    } else {
                        result[field] = localTreeValues
                        break
                    }
                }
            }
        }
        return result
    }

    fun trySaveContextProjects(
        searchContext: SearchQueryContext,
        filterContext: SearchParser.ValueAttributeFilterContext
    ) {
        // Negated project filters are ignored so that excluded projects do not narrow the search
        // context.
        if (filterContext.MINUS() != null) return
        filterContext.value().values?.forEach { (field, values) ->
            if (field == predefinedFieldProject) {
                values.forEach {
                    if (it is ProjectFieldValue) searchContext.addProject(it.fieldValue)
                }
            }
        }
    }

    /**
     * Looks up only the single lookahead word in the ID tree, with no field restriction; gives
     * null when nothing matches and the first match when several do.
     */
    fun tryEntityId(searchContext: SearchQueryContext, tokenStream: TokenStream): IFieldValue<*>? {
        val word = tokenStream.LT(1).text
        val localTreeValues = getValues(
            entityIdTreeKey,
            CharSequenceIterable(word),
            createPredicate(
                searchContext.context,
                ISearchContext.Activity.PARSING_QUERY,
                searchContext.projects,
                null,
                valuePredicate
            )
        )
        return localTreeValues.firstOrNull() as IFieldValue<*>?
    }

    abstract fun tryAloneValues(searchContext: SearchQueryContext, tokenStream: TokenStream): List<Any>

    abstract fun canFilterByLinkAttributes(fields: List<IField>): Boolean

    /**
     * The category tree is fetched from the service locator on each call and walked from its root.
     */
    fun tryFields(searchContext: SearchQueryContext, tokenStream: TokenStream): Pair<String, List<IField>> {
        val treeKey = ServiceLocator.getBean("categoryTreeKey") as CategoryTreeKey
        val it = prefixTrees.getTree(treeKey).prefixIterator()
        return tryFields(searchContext, tokenStream, it)
    }

    fun tryFields(
        searchContext: SearchQueryContext,
        tokenStream: TokenStream,
        it: PrefixIterator<BaseFieldNode<*>>
    ): Pair<String, List<IField>> {
        // Holds the previous token's stop index; it stays null for the first token, so no gap is
        // counted before it.
        var lastIdx: Int? = null
        var i = 1
        val alias = StringBuilder()
        val predicate = createFieldPredicate(searchContext.context, searchContext.projects)
        while (true) {
            val token = tokenStream.LT(i)

            // a colon terminates the field alias
            if (token.type == SearchParser.COLON) break

            if (lastIdx != null) {
                // Rebuilds the whitespace between tokens from their character positions: a token
                // ending at 10 followed by one starting at 12 gives 12 - 10 - 1 = 1 space, which
                // must also exist in the tree path.
                val spaces = " ".repeat(token.startIndex - lastIdx - 1)
                alias.append(spaces)
                if (!it.move(CharSequenceIterable(spaces))) {
                    return alias.toString() to listOf()
                }
            }

            lastIdx = token.stopIndex

            val tokenText = token.text

            alias.append(tokenText)

            // Gives up as soon as the path leaves the tree or no field node under it passes the
            // predicate, returning the text read so far with no fields.
            if (!(it.move(CharSequenceIterable(tokenText)) && it.getDescendantValues(predicate).firstOrNull() != null)) {
                return alias.toString() to listOf()
            }

            i++
        }
        // At the colon, only fields stored exactly at the accumulated path are returned, not those
        // deeper in the tree.
        return alias.toString() to it.getValues(predicate).map { it.field }.toList()
    }

    fun getSortFields(): List<IField> {
        return listOf(predefinedFieldSortBy)
    }

    protected abstract fun createPredicate(
        context: ISearchContext,
        activity: ISearchContext.Activity,
        contextProjects: Collection<XdProject>?,
        contextField: IField?,
        predicate: IPredicate?
    ): IPredicate

    /**
     * Uses a fresh iterator per call, so lookups do not share position; a path absent from the
     * tree gives an empty list, null values are dropped, and the new list belongs to the caller.
     */
    protected fun getValues(
        treeKey: PrefixIterableKey<*>,
        pathInTree: CharIterable,
        predicate: IPredicate
    ): MutableList<Any> {
        val treeValues = ArrayList<Any>()
        val iterator = prefixTrees.getTree(treeKey).prefixIterator()
        if (iterator.move(pathInTree)) {
            treeValues.addAll(iterator.getValues(predicate).filterNotNull())
        }
        return treeValues
    }

    protected abstract fun createFieldPredicate(
        context: ISearchContext,
        contextProjects: Collection<XdProject>?
    ): IPredicate
}
