/*
 * Extracts facts from a parsed issue search query by walking its ANTLR parse tree: values grouped
 * by field, standalone values, saved queries, fields named in "has" filters, and whether any text
 * search is present. Each public method casts the parse result to IssuesParseResultImpl, runs one
 * or more independent ParseTreeWalker passes that gather contexts of one rule type into a list,
 * and then reduces that list. No state is kept between calls, so the methods can be called in any
 * order.
 */
package jetbrains.youtrack.search.service

import jetbrains.charisma.keyword.predefinedFieldHas
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.search.UsedValuesUtil
import jetbrains.charisma.persistent.issueFolders.SavedQueryFieldValue
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.RuleContextFilter
import jetbrains.youtrack.search.parser.getAllValues
import jetbrains.youtrack.search.parser.issue.IssuesParseResultImpl
import org.antlr.v4.runtime.tree.ParseTreeWalker

open class UsedValuesUtilImpl : UsedValuesUtil {

    open override fun getFieldValues(parseResult: IParseResult<*>): Map<IField, HashSet<IFieldValue<*>>> {
        // Any other IParseResult implementation makes this cast throw ClassCastException; the same
        // holds in every method below.
        val ast = (parseResult as IssuesParseResultImpl).parseTree

        // LinkedHashMap keeps fields in the order they are first met, and the HashSet drops
        // repeated values, so two filters naming the same field merge into one entry.
        val result = LinkedHashMap<IField, HashSet<IFieldValue<*>>>()
        val categorizedResult = ArrayList<SearchParser.CategorizedFilterContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.CategorizedFilterContext>(SearchParser.CategorizedFilterContext::class.java, categorizedResult, false), ast)

        for (categorizedFilterContext in categorizedResult) {
            for (filterContext in categorizedFilterContext.attributeFilter()) {
                // Only value attribute filters count; other attribute filter kinds are skipped.
                if (filterContext is SearchParser.ValueAttributeFilterContext) {
                    // A filter whose value() is null adds nothing, and entries that are not
                    // IFieldValue are dropped by filterIsInstance.
                    for (entry in filterContext.value()?.values.orEmpty()) {
                        result.getOrPut(entry.key) { HashSet() }.addAll(entry.value.filterIsInstance<IFieldValue<*>>())
                    }
                }
            }
        }

        return result
    }

    open override fun getAloneFieldValues(parseResult: IParseResult<*>): Iterable<IFieldValue<*>> {
        val ast = (parseResult as IssuesParseResultImpl).parseTree

        val positiveResult = ArrayList<SearchParser.PositiveSingleValueContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.PositiveSingleValueContext>(SearchParser.PositiveSingleValueContext::class.java, positiveResult, false), ast)
        // Positive and negative single values come from two separate full walks.
        val positiveValues = positiveResult.map { it.value() }

        val negativeResult = ArrayList<SearchParser.NegativeSingleValueContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.NegativeSingleValueContext>(SearchParser.NegativeSingleValueContext::class.java, negativeResult, false), ast)
        val negativeValues = negativeResult.map { it.value() }

        // Positive values come before negative ones in the result, and duplicates are kept because
        // no set is used here.
        return (positiveValues + negativeValues).flatMap { it.aloneValues as Iterable<IFieldValue<*>> }
    }

    open override fun getSavedQueries(parseResult: IParseResult<*>): Iterable<SavedQueryFieldValue> {
        val ast = (parseResult as IssuesParseResultImpl).parseTree
        val valueResult = ArrayList<SearchParser.ValueContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.ValueContext>(SearchParser.ValueContext::class.java, valueResult, false), ast)
        // Every ValueContext anywhere in the tree is inspected, and only the SavedQueryFieldValue
        // items returned by getAllValues are kept.
        return valueResult.flatMap { getAllValues(it).filterIsInstance<SavedQueryFieldValue>() }
    }

    override fun getHasFields(parseResult: IParseResult<*>): Iterable<IField> {
        val ast = (parseResult as IssuesParseResultImpl).parseTree
        val categorizedResult = ArrayList<SearchParser.CategorizedFilterContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.CategorizedFilterContext>(SearchParser.CategorizedFilterContext::class.java, categorizedResult, false), ast)

        // Results from all categorized filters are concatenated in walk order, without removing
        // duplicates.
        return categorizedResult.flatMap {
            getHasFields(it)
        }
    }

    // Fields listed as values of a filter whose only field is the predefined "has" field
    private fun getHasFields(ctx: SearchParser.CategorizedFilterContext): Iterable<IField> {
        // Exactly one field, and it must be the "has" field; a filter such as "has, state: x" with
        // two fields contributes an empty list.
        if (ctx.fields.size == 1 && ctx.fields.first() == predefinedFieldHas) {
            return ctx.attributeFilter().filterIsInstance<SearchParser.ValueAttributeFilterContext>().flatMap {
                it.value()?.values?.get(predefinedFieldHas)?.mapNotNull {
                    // A BaseFieldNode contributes the field it wraps; any other value must itself
                    // be an IField, or this cast throws.
                    value ->  (value as? BaseFieldNode<*>)?.field ?:  value as IField
                }.orEmpty()
            }
        }
        return emptyList<IField>()
    }

    /**
     * The three kinds are checked in order and the method returns on the first hit, so a query
     * with plain text needs only one walk.
     */
    override fun hasTextSearch(parseResult: IParseResult<*>): Boolean {
        val ast = (parseResult as IssuesParseResultImpl).parseTree

        val textResult = ArrayList<SearchParser.TextContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.TextContext>(SearchParser.TextContext::class.java, textResult, false), ast)
        if (textResult.isNotEmpty())
            return true

        val quotedResult = ArrayList<SearchParser.QuotedTextContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.QuotedTextContext>(SearchParser.QuotedTextContext::class.java, quotedResult, false), ast)
        if (quotedResult.isNotEmpty())
            return true

        val negativeResult = ArrayList<SearchParser.NegativeTextContext>()
        ParseTreeWalker().walk(RuleContextFilter<SearchParser.NegativeTextContext>(SearchParser.NegativeTextContext::class.java, negativeResult, false), ast)
        if (negativeResult.isNotEmpty())
            return true

        // Reached only when all three walks found no text, quoted text or negative text.
        return false
    }
}
