/*
 * Computes autocompletion suggestions for a search query at a caret position by walking the
 * query's ANTLR parse tree. The constructor finds the token under the caret and resolves the
 * prefix-tree keys. Each visit override then hands its node to a matching suggest method, which
 * compares token indexes with the caret to decide which completions apply and appends lazy
 * sequences to suggests. The methods share mutable state: hasEmptyQuerySuggests decides whether
 * starter suggestions are added after the root's children are visited, contextProjects and
 * preferredProjects narrow which projects values come from, and usedOptions merges equal options
 * across every sequence.
 */
package jetbrains.youtrack.search.antlr

import java.util.Locale
import jetbrains.charisma.keyword.charIterableFactory
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.keyword.predefinedFieldSortBy
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.maintenance.featureFlags.allowNestedLinkFiltersFeatureFlag
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemImpl
import jetbrains.youtrack.search.SearchBaseVisitor
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.SearchParser.*
import jetbrains.youtrack.search.parser.LocalizedSuggestItemImpl
import jetbrains.youtrack.search.parser.SuggestProcessor
import jetbrains.youtrack.search.parser.getAllValues
import jetbrains.youtrack.search.predicate.AndPredicate
import jetbrains.youtrack.search.predicate.FilterCategoryPredicate
import jetbrains.youtrack.search.predicate.MatchProjectsAndCategoryPredicate
import jetbrains.youtrack.search.predicate.SortCategoryPredicate
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntityType
import org.antlr.v4.runtime.ParserRuleContext
import org.antlr.v4.runtime.Token
import org.antlr.v4.runtime.tree.ErrorNode
import org.antlr.v4.runtime.tree.TerminalNode

/**
 * Needs a fresh instance per query and caret, because usedOptions only grows and the other fields
 * are mutated during the walk; tokens is read only by the init block.
 */
class SuggestsVisitor(private val entityType: XdEntityType<*>,
                      private val context: ISearchContext,
                      private val input: String,
                      private val caret: Int,
                      private val valuePredicate: IPredicate,
                      private val prefixTreesData: IPrefixTreesData,
                      tokens: List<Token>) : SearchBaseVisitor<Any>() {
    /**
     * Built by concatenating sequences in call order. Items from addProjectsSuggestions are
     * produced, deduplicated and recorded in usedOptions only while a caller iterates this
     * sequence, not when the visit methods run.
     */
    var suggests: Sequence<SuggestItem> = emptySequence()
        private set
    /**
     * Set in init; its end index marks where a value completion stops replacing text. It stays
     * null when the caret sits before every token or in whitespace between tokens, and replacement
     * then ends at the caret.
     */
    private var tokenToReplace: Token? = null
    /**
     * Keyed by the lowercased option text. The first suggestion with a given option is yielded;
     * later ones with the same option are not yielded and only call setMultiValue on the first.
     */
    private val usedOptions = hashMapOf<String, SuggestItemImpl>()
    /**
     * We can suggest text if it's the beginning of the request, or after [AND] or [OR].
     */
    private var hasEmptyQuerySuggests = true
    /**
     * Tree keys for values typed without a field name (after "#", after "-", or as plain text),
     * already filtered by the search context for entityType.
     */
    private val aloneValuesTrees: Iterable<PrefixIterableKey<*>>
    private val categoryTreeKey: CategoryTreeKey
    private val issueIdTreeKey: IssueIdTreeKey
    /**
     * Suggest values and keywords related to these projects.
     */
    private var contextProjects: Collection<XdProject>? = null
    /**
     * Intersection of projects matched by the filter values when the query names no project;
     * addSuggests searches these before context.projects.
     */
    private var preferredProjects: Set<XdProject>? = null

    /**
     * True while the children of a linked issues filter are visited; it controls whether a nested
     * "(" link-attribute suggestion is offered.
     */
    private var isInsideLinkedAttributeFilter: Boolean = false

    init {
        // Find token under caret.
        for (i in 0 until tokens.size) {
            val token = tokens[i]

            // A token starting exactly at the caret is not taken, so a caret on the boundary
            // between two adjacent tokens picks the left one.
            if (token.startIndex >= caret) {
                // It's in the whitespace between terms or outside all terms.
                break
            }

            // Whitespaces are included in text terms. But WSS is a separate token.
            val tokenToReplaceCandidate = if (i + 1 < tokens.size && tokens[i + 1].type == COLON) {
                // token + whitespaces.
                tokens[i + 1]
            } else {
                token
            }

            // Includes caret position.
            val tokenRightEndExclusive = tokenToReplaceCandidate.stopIndex + 1

            // The comparison is inclusive, so a caret right after a token's last character still
            // selects it: a token at 0..2 with caret 3 gives 3 >= 3.
            if (tokenRightEndExclusive >= caret) {
                tokenToReplace = tokenToReplaceCandidate
                break
            }
        }
        val aloneValueTreeKeys = prefixTreesData.getAloneValueTreeKeys()
        aloneValuesTrees = context.filterAloneValueKeys(entityType, aloneValueTreeKeys)
        // Both tree keys are looked up by bean name and cast; they are used by addTextSuggests and
        // suggestEntityId.
        categoryTreeKey = ServiceLocator.getBean("categoryTreeKey") as CategoryTreeKey
        issueIdTreeKey = ServiceLocator.getBean("issueIdTreeKey") as IssueIdTreeKey
    }

    /**
     * Children are visited first, so the last child that touched hasEmptyQuerySuggests decides
     * whether the starter options are added here.
     */
    fun suggestSearchRequest(ctx: SearchRequestContext) {
        super.visitSearchRequest(ctx)
        if (hasEmptyQuerySuggests) {
            suggests += sequence {
                yield(createSuggestItem("\"", "Text.search_phrase"))
                yield(createSuggestItem("'", "Text.search_exact_match"))
                // "#" and "-" are offered only when some alone-value tree survived the context
                // filter, since both lead to alone-value suggestions.
                if (isNotEmpty(aloneValuesTrees)) {
                    yield(createSuggestItem("#", "SearchRequest.filter_by_value"))
                    yield(createSuggestItem("-", "SearchRequest.exclude_value"))
                }
            }
            // The key is input.substring(caret, caret), an empty prefix, so categories, alone
            // values and issue IDs are matched only through their predicates.
            addTextSuggests(null, caret)
        }
    }

    fun suggestAndExpression(ctx: SearchParser.AndExpressionContext) {
        super.visitAndExpression(ctx)
        // Only when the caret is past the AND keyword and nothing was parsed on its right does the
        // query stand at the start of a new operand, which needs "(" and the starter options.
        if (ctx.AND().symbol.stopIndex < caret) {
            if (ctx.right.children == null || ctx.right.children.isEmpty()) {
                maybeSuggestSymbol(ctx, "(", true, "Punctuation.open_block", false)
                hasEmptyQuerySuggests = true
            }
        }
        // The key is the text from the AND start to the caret, trimmed on the left. When the caret
        // lies before AND, addSuggests does nothing because inPosition > caret.
        addTextSuggests(null, ctx.AND().symbol.startIndex)
    }

    fun suggestOrExpression(ctx: SearchParser.OrExpressionContext) {
        super.visitOrExpression(ctx)
        // Same rule as for AND: an empty right operand after OR reopens the starter suggestions.
        if (ctx.OR().symbol.stopIndex < caret) {
            if (ctx.right.children == null || ctx.right.children.isEmpty()) {
                maybeSuggestSymbol(ctx, "(", true, "Punctuation.open_block", false)
                hasEmptyQuerySuggests = true
            }
        }
        addTextSuggests(null, ctx.OR().symbol.startIndex)
    }

    fun suggestParenExpression(ctx: ParenExpressionContext) {
        // A caret at or before the opening position belongs to an earlier term.
        if (ctx.start.startIndex >= caret) {
            // Current caret position is located before the expression, suggest nothing.
            return
        }
        // A caret inside the parentheses, or a closing parenthesis produced by error recovery,
        // means the user is still typing inside the block, so children are visited with starter
        // suggestions enabled.
        if (ctx.stop.stopIndex >= caret || ctx.RPAREN() is ErrorNode) {
            /*
              If RPAREN is ErrorNode - unfinished parenthesis expression, suggest inside it
            */
            hasEmptyQuerySuggests = true
            super.visitParenExpression(ctx)
            return
        } else {
            hasEmptyQuerySuggests = false
            // The caret is past a closing parenthesis. needLeadingSpace is false, so "and"/"or"
            // are offered even right at ")" when the typed text is a prefix of the keyword.
            if (ctx.RPAREN() != null) {
                maybeSuggestSymbol(ctx.RPAREN().symbol.stopIndex, LiteralUtils.and, false,
                        "Punctuation.add_filter", true)
                maybeSuggestSymbol(ctx.RPAREN().symbol.stopIndex, LiteralUtils.or, false,
                        "Punctuation.add_alternative", true)
            }
        }
    }

    /**
     * The children are not visited: the query ends with AND and no operand, so only "(" and text
     * suggests from the AND position apply, and starters are re-enabled afterwards.
     */
    fun suggestUnfinishedAndExpression(ctx: UnfinishedAndExpressionContext) {
        maybeSuggestSymbol(ctx, "(", true, "Punctuation.open_block", false)
        addTextSuggests(null, ctx.AND().symbol.startIndex)
        hasEmptyQuerySuggests = true
    }

    /**
     * Mirror of the unfinished AND case for a trailing OR.
     */
    fun suggestUnfinishedOrExpression(ctx: UnfinishedOrExpressionContext) {
        maybeSuggestSymbol(ctx, "(", true, "Punctuation.open_block", false)
        addTextSuggests(null, ctx.OR().symbol.startIndex)
        hasEmptyQuerySuggests = true
    }

    fun suggestLinkedIssuesFilter(ctx: LinkedIssuesFilterContext?) {
        // The three fields are saved and restored around the child visit. Project narrowing from
        // outside then does not restrict values inside the link filter, and narrowing found inside
        // does not leak out.
        val oldContextProjects = contextProjects
        val oldPreferredProjects = preferredProjects
        val oldInsideAttrFilter = isInsideLinkedAttributeFilter
        //reset suggestion of projects because we are entering link-predicate.
        contextProjects = null
        isInsideLinkedAttributeFilter = true
        preferredProjects = null
        super.visitLinkedIssuesFilter(ctx)
        contextProjects = oldContextProjects
        isInsideLinkedAttributeFilter = oldInsideAttrFilter
        preferredProjects = oldPreferredProjects
    }

    /**
     * Returns early when the caret is at or before the term start. Otherwise it decides whether
     * the caret belongs to this term, inside it or after it with only whitespace in between.
     */
    fun suggestTerm(ctx: TermContext) {
        if (caret <= ctx.start.startIndex) {
            return
        }
        // Unfortunately, this is not the same as to [isLastTerm].
        val insideTerm = caret <= ctx.stop.stopIndex + 1
        // Empty space belongs either to some term, to WSS tokens, or EOF token.
        // If there is nothing after the term, then next token is EOF, isLastTerm works.
        val endOfTerm = if (!insideTerm) isLastTerm(ctx) else false
        if (caret >= ctx.start.startIndex && (insideTerm || endOfTerm)) {
            hasEmptyQuerySuggests = false
            // Items are visited in order until one starts at or after the caret, so items right of
            // the caret produce nothing.
            for (termItemContext in ctx.termItem()) {
                if (termItemContext.start.startIndex >= caret) break
                // An item that ends before the caret with only whitespace after it means the caret
                // starts a new item, so starter suggestions are enabled again.
                if (termItemContext.stop != null && termItemContext.stop.stopIndex + 1 < caret) {
                    // This item is located before the caret and not at the caret position.
                    // Text between this item and caret belongs to WSS, so we can provide empty suggests there.
                    if (isLastTerm(termItemContext)) {
                        // The caret is at the end of the query, suggests.
                        hasEmptyQuerySuggests = true
                    }
                }
                visit(termItemContext)
            }
            return
        }
    }

    fun suggestSort(ctx: SortContext) {
        // isNullOrEmpty is also true when the sort has no sortField at all (the safe call yields
        // null), so a bare sort keyword takes this branch too.
        if (ctx.stop.stopIndex < caret) {
            if (ctx.sortField()?.lastOrNull()?.children.isNullOrEmpty()) {
                // User finished typing sort key, but not typed sortField yet, suggest possible values
                if (isLastTerm(ctx)) {
                    val fields = listOf(predefinedFieldSortBy)
                    addSuggests(null, caret, getTreeKeys(fields), SuggestProcessor.VALUE_PROCESSOR, fields,
                            valuePredicate)
                }
                hasEmptyQuerySuggests = false
                return
            }
        }
        super.visitSort(ctx)
    }


    fun suggestSortField(ctx: SortFieldContext) {
        super.visitSortField(ctx)
        val value = ctx.value()
        // asc/desc are offered only after the field already has parsed values, and they need a
        // space before them.
        if (value?.values != null && value.values.isNotEmpty()) {
            maybeSuggestSymbol(ctx.value(), LiteralUtils.asc, true, "Predefined.ascending_order", true)
            maybeSuggestSymbol(ctx.value(), LiteralUtils.desc, true, "Predefined.descending_order", true)
        }
    }

    fun suggestQuotedText(ctx: QuotedTextContext) {
        // Quote suggestions apply only when the caret is at the end of the quoted text or after
        // trailing whitespace.
        if (!isLastTerm(ctx)) {
            return
        }
        val quoteSymbol = ctx.text[0]
        // A text longer than one character that ends with its opening quote is closed, so a new
        // term may follow. A lone quote, length 1, counts as open and gets a closing-quote
        // suggestion.
        if (ctx.text.last() == quoteSymbol && ctx.text.length > 1) {
            hasEmptyQuerySuggests = true
        } else {
            hasEmptyQuerySuggests = false
            // For any other first character, the else branch returns from the whole function after
            // starters were switched off.
            val descriptionKey = when (quoteSymbol) {
                '\"' -> "Text.end_phrase"
                '\'' -> "Text.search_exact_match"
                else -> return
            }
            suggests += createSuggestItem(quoteSymbol.toString(), descriptionKey)
        }
    }

    private fun maybeSuggestSymbol(ctx: ParserRuleContext, symbol: String, needLeadingSpace: Boolean,
                                   descriptionKey: String, addSpaceAfter: Boolean) {
        maybeSuggestSymbol(ctx.stop.stopIndex, symbol, needLeadingSpace, descriptionKey, addSpaceAfter)
    }

    /**
     * Offers symbol when the caret is past the element end, or exactly at it if no leading space
     * is needed, and the typed gap (trimmed, lowercased) is a prefix of symbol. Example: stop 9,
     * caret 13, gap " as": the term is "as", "asc" matches, and the completion covers 11..13.
     */
    private fun maybeSuggestSymbol(stop: Int, symbol: String, needLeadingSpace: Boolean,
                                   descriptionKey: String, addSpaceAfter: Boolean) {
        val termEnd = stop + 1
        if (termEnd < caret || (!needLeadingSpace && termEnd == caret)) {
            // The substring is valid because the condition above guarantees termEnd <= caret.
            val term = input.substring(termEnd, caret).trimStart().lowercase(Locale.ROOT)
            if (symbol.lowercase(Locale.ROOT).startsWith(term)) {
                suggests += createSuggestItem(symbol, descriptionKey, caret, caret - term.length,
                        caret, addSpaceAfter)
            }
        }
    }

    fun suggestCategorizedFilter(ctx: CategorizedFilterContext) {
        // Without a colon the node is only a field-like word, so nothing is suggested here and the
        // children are not visited.
        if (ctx.COLON() == null) {
            return
        }
        val fields = ctx.fields ?: return
        // The caret starts a new attribute value when only whitespace separates it from the colon
        // or from any comma.
        val isStartOfAttribute = ctx.COLON()?.let { isLastNode(it) } == true || ctx.COMMA().any { isLastNode(it) }
        if (isStartOfAttribute) {
            maybeSuggestSymbol(ctx, "-", false, "SearchRequest.exclude_value", false)
            if (canSearchByLinkAttributes(fields) &&
                    (!isInsideLinkedAttributeFilter || allowNestedLinkFiltersFeatureFlag.isEnabled)) {
                // canSearchByLinkAttributes gates the link-attribute block. Inside a link filter
                // it is offered again only with the nested-link feature flag enabled.
                maybeSuggestSymbol(ctx, "(", false, "SearchRequest.filter_by_link_attribute", true)
            }
            // The key is empty because the start position is the caret, so every value of the
            // fields' trees that passes valuePredicate is a candidate.
            addSuggests(null, caret, getTreeKeys(fields), SuggestProcessor.VALUE_PROCESSOR, fields, valuePredicate)
            hasEmptyQuerySuggests = false
        } else
            super.visitCategorizedFilter(ctx);
        //care about context projects in case there are 'Project' part in the query.
        if (fields.firstOrNull() == predefinedFieldProject) {
            val projects = getFilteredValues(ctx).mapNotNull { it.fieldValue as? XdProject }
            addContextProjects(projects)
        } else if (contextProjects == null && isEmpty(context.projects)) {
            val preferred: Set<XdProject>? = getPreferredProjects(fields, ctx)
            if (preferred != null && isNotEmpty(preferred)) {
                // Successive filters intersect: an earlier {A, B} and a current {B, C} leave {B}.
                preferredProjects = preferredProjects?.intersect(preferred) ?: preferred
            }
        }
    }

    /**
     * Unions the projects matched by every non-negated value of every field. Returns null, meaning
     * no narrowing, as soon as a field has no filter for entityType or any value has no
     * matching-project set; with no values it returns an empty set.
     */
    private fun getPreferredProjects(fields: List<IField>, ctx: CategorizedFilterContext): Set<XdProject>? {
        val preferred = hashSetOf<XdProject>()
        for (f in fields) {
            val values = getFilteredValues(ctx, f)
            for (value in values) {
                val filter = f.getFilter(entityType)
                if (filter != null) {
                    val matchingProjects = filter.getMatchingProjects(value)
                    if (matchingProjects != null) {
                        preferred.addAll(matchingProjects)
                        continue
                    }
                }
                return null
            }
        }
        return preferred
    }

    /**
     * Collects the values of non-negated value filters across all fields. Range and text filters,
     * and items that are not IFieldValue, are dropped.
     */
    private fun getFilteredValues(ctx: CategorizedFilterContext): List<IFieldValue<*>> {
        return ctx.attributeFilter().asSequence()
                .filterIsInstance<ValueAttributeFilterContext>()
                .filter { it.MINUS() == null }
                .flatMap {
                    getAllValues(it.value())
                }
                .mapNotNull { it as? IFieldValue<*> }
                .toList()
    }

    /**
     * Same as above, but takes only the values stored for the given field in each filter's value
     * map.
     */
    private fun getFilteredValues(ctx: CategorizedFilterContext, field: IField): List<IFieldValue<*>> {
        return ctx.attributeFilter().asSequence()
                .filterIsInstance<ValueAttributeFilterContext>()
                .filter { it.MINUS() == null }
                .flatMap {  it.value().values[field] ?: emptyList() }
                .mapNotNull { it as? IFieldValue<*> }
                .toList()
    }

    /**
     * True when the caret is at or after the element end with only whitespace in between. Example:
     * stop 4, caret 5 gives an empty gap and true; caret 3 gives 5 > 3 and false.
     */
    private fun isLastTerm(ctx: ParserRuleContext): Boolean {
        val stop = ctx.stop.stopIndex + 1
        if (stop > caret) {
            return false
        }
        return input.substring(stop, caret).isBlank()
    }

    /**
     * Same check as isLastTerm, applied to a single token.
     */
    private fun isLastNode(node: TerminalNode): Boolean {
        val stop = node.symbol.stopIndex + 1
        if (stop > caret) {
            return false
        }
        return input.substring(stop, caret).isBlank()
    }

    fun suggestValueAttributeFilter(ctx: ValueAttributeFilterContext) {
        val fields = ctx.fields ?: return
        val minus = ctx.MINUS()
        // When the caret is right after the minus, the value completions replace the normal visit.
        val suggestedAfterMinus = addSuggestsIfAfterMinus(minus, fields)
        if (!suggestedAfterMinus) {
            super.visitValueAttributeFilter(ctx)
            // Example: "priority: Major" with the caret right after it gives an empty gap at
            // termEnd == caret, so both "," and ".." are offered.
            if (isLastTerm(ctx)) {
                if (isNotEmpty(getAllValues(ctx.value()))) {
                    // User is typing either list of values of a range of values
                    maybeSuggestSymbol(ctx, ",", false, "Category.another_filter_value", true);
                    maybeSuggestSymbol(ctx, "..", false, "Category.range_of_values", true);
                }
            }
        }
    }

    fun suggestRangeAttributeFilter(ctx: RangeAttributeFilterContext) {
        val fields = ctx.fields ?: return
        val minus = ctx.MINUS()
        val suggestedAfterMinus = addSuggestsIfAfterMinus(minus, fields)
        if (!suggestedAfterMinus) {
            super.visitRangeAttributeFilter(ctx)
            if (isLastTerm(ctx)) {
                // Another value is suggested only once the right end of the range has parsed
                // values; a half-typed range gets nothing extra.
                if (ctx.valueRange().right?.let { isNotEmpty(getAllValues(it)) } == true) {
                    // We are typing another value.
                    maybeSuggestSymbol(ctx, ",", false, "Category.another_filter_value", true);
                }
            }
        }
    }

    fun suggestTextAttributeFilter(ctx: TextAttributeFilterContext) {
        val fields = ctx.fields ?: return
        val minus = ctx.MINUS()
        val suggestedAfterMinus = addSuggestsIfAfterMinus(minus, fields)
        if (!suggestedAfterMinus) {
            super.visitTextAttributeFilter(ctx)
            if (isLastTerm(ctx)) {
                // We are typing another value.
                maybeSuggestSymbol(ctx, ",", false, "Category.another_filter_value", true);
            }
        }
    }

    /**
     * Returns true when it suggested, so callers skip their own visit. The key is empty because
     * the start position is the caret.
     */
    private fun addSuggestsIfAfterMinus(terminal: TerminalNode?, fields: Iterable<IField>): Boolean {
        if (terminal != null && isLastNode(terminal)) {
            addSuggests(null, caret, getTreeKeys(fields),
                    SuggestProcessor.VALUE_PROCESSOR, fields, valuePredicate)
            hasEmptyQuerySuggests = false
            return true
        } else {
            return false
        }
    }

    fun suggestUnfinishedAttributeFilter(ctx: UnfinishedAttributeFilterContext) {
        val fields = ctx.fields ?: return
        val minus = ctx.MINUS()
        // Only a caret right after the minus produces suggestions; any other position adds
        // nothing.
        if (isLastNode(minus)) {
            addSuggests(null, caret, getTreeKeys(fields),
                    SuggestProcessor.VALUE_PROCESSOR, fields, valuePredicate)
            hasEmptyQuerySuggests = false
        }
    }

    fun suggestText(ctx: TextContext) {
        val start = ctx.start.startIndex
        // Text typed straightforward without quotes or braces, do usual suggests.
        addTextSuggests(ctx, start)
        // If the text starts with brace, create suggests without it.
        if (input[start] == OPEN_BRACE) {
            addTextSuggests(ctx, start + 1)
        }
    }

    /**
     * Three sources are queried in order: category names, alone values and issue IDs. Because
     * usedOptions keeps the first yielded option, a category name wins over an equal value.
     */
    private fun addTextSuggests(ctx: ParserRuleContext?, start: Int) {
        addSuggests(ctx, start, listOf(categoryTreeKey),
                SuggestProcessor.CATEGORY_PROCESSOR, null, FilterCategoryPredicate.get(true))
        addSuggests(ctx, start, aloneValuesTrees, SuggestProcessor.TEXT_ALONE_VALUE_PROCESSOR, null, valuePredicate)
        addSuggests(ctx, start, listOf(issueIdTreeKey), SuggestProcessor.VALUE_PROCESSOR, null, valuePredicate)
    }

    fun suggestNegativeSingleValue(ctx: NegativeSingleValueContext) {
        val value = ctx.value()
        // With no parsed value yet, the key starts just after the minus, which gives an empty key
        // when the caret is right after it.
        val startIdx =
                if (value != null) {
                    getValueStartIndex(value)
                } else {
                    ctx.MINUS().symbol.stopIndex + 1
                }
        addSingleValueSuggests(value, startIdx, SuggestProcessor.ALONE_VALUE_PROCESSOR)
    }

    fun suggestEntityId(ctx: EntityIdContext) {
        addSuggests(ctx, ctx.start.startIndex, listOf(issueIdTreeKey),
                SuggestProcessor.VALUE_PROCESSOR, null, valuePredicate)
    }

    fun suggestPositiveSingleValue(ctx: PositiveSingleValueContext) {
        val value = ctx.value()
        val startIdx =
                if (value != null) {
                    getValueStartIndex(value)
                } else {
                    ctx.HASH().symbol.stopIndex + 1
                }
        addSingleValueSuggests(value, startIdx, SuggestProcessor.ALONE_VALUE_PROCESSOR)
        // Projects picked with "#" narrow later suggestions in the same way as a project field
        // filter.
        ctx.value()?.let { pv ->
            val projects = getAllValues(pv).mapNotNull { (it as? IFieldValue<*>)?.fieldValue as? XdProject }
            addContextProjects(projects)
        }
    }

    /**
     * Projects are kept only if they are in the search context's projects, when that set is
     * non-empty, and are then prepended to the existing list. Example: context {A, B}, projects
     * [B, C] and existing [A] give [B, A]. With context {A} and [C], an empty list is stored.
     */
    private fun addContextProjects(projects: List<XdProject>) {
        if (projects.isNotEmpty()) {
            var inSearchProjects = context.projects.takeIf { it.isNotEmpty() }
            var relevantProjects = inSearchProjects?.intersect(projects)?.toMutableList() ?: projects.toMutableList()

            contextProjects = if (contextProjects == null) {
                relevantProjects
            } else
                relevantProjects.also {
                    it.addAll(contextProjects!!)
                }
        }
    }

    fun suggestValue(ctx: ValueContext) {
        val startIdx = getValueStartIndex(ctx)
        val fields = ctx.fields
        // Sort-by values use a predicate over the context projects instead of valuePredicate.
        val predicate: IPredicate = if (fields.firstOrNull() == predefinedFieldSortBy)
            SortCategoryPredicate(context.projects)
        else
            valuePredicate
        addSuggests(ctx, startIdx, getTreeKeys(fields), SuggestProcessor.VALUE_PROCESSOR, fields,
                predicate)
    }

    private fun addSingleValueSuggests(value: ValueContext?, startIdx: Int, suggestProcessor: SuggestProcessor) {
        addSuggests(value, startIdx, aloneValuesTrees, suggestProcessor, null, valuePredicate)
    }

    /**
     * The brace is skipped only when it lies before the caret. Example: a value at 10 starting
     * with "{" and caret 13 gives 11.
     */
    private fun getValueStartIndex(value: ValueContext): Int {
        val startIndex = value.start.startIndex
        return if (startIndex < caret && input[startIndex] == OPEN_BRACE) startIndex + 1 else startIndex
    }

    private fun addSuggests(ctx: ParserRuleContext?,
                            inPosition: Int,
                            trees: Iterable<PrefixIterableKey<*>>,
                            suggestProcessor: SuggestProcessor,
                            contextFields: Iterable<IField>?,
                            predicate: IPredicate) {
        // Does nothing when the start lies after the caret. The key is the typed text trimmed on
        // the left.
        if (inPosition <= caret) {
            val key = input.substring(inPosition, caret).trimStart()
            val projects: Set<XdProject> = contextProjects?.toSet() ?: context.projects
            val localContext = LocalContext(projects, contextFields)
            val alreadySuggested = hashSetOf<Suggestable>()
            // Explicit context projects replace all other sources. Otherwise preferred projects
            // are searched first and then all search-context projects, sharing alreadySuggested so
            // that preferred values come first and are not repeated.
            if (contextProjects != null) {
                addProjectsSuggestions(
                        trees, key, predicate, contextFields, contextProjects!!,
                        alreadySuggested, suggestProcessor, localContext, ctx, inPosition)
            } else {
                if (isNotEmpty(preferredProjects)) {
                    addProjectsSuggestions(
                            trees, key, predicate, contextFields, preferredProjects!!,
                            alreadySuggested, suggestProcessor, localContext, ctx, inPosition
                    )
                }
                addProjectsSuggestions(
                        trees, key, predicate, contextFields, context.projects,
                        alreadySuggested, suggestProcessor, localContext, ctx, inPosition
                )
            }
        }
    }

    /**
     * For each tree the prefix walk and the predicate filtering run at once. Sorting, conversion
     * to suggestions and deduplication happen in a lazy sequence that runs when suggests is
     * iterated.
     */
    private fun addProjectsSuggestions(
            trees: Iterable<PrefixIterableKey<*>>,
            key: String,
            predicate: IPredicate,
            contextFields: Iterable<IField>?,
            projects: Collection<XdProject>,
            alreadySuggested: HashSet<Suggestable>,
            suggestProcessor: SuggestProcessor,
            localContext: LocalContext,
            ctx: ParserRuleContext?,
            inPosition: Int
    ) {
        for (tree in trees) {
            val prefixIterator = prefixTreesData.getTree(tree).prefixIterator() as PrefixIterator<Suggestable>
            prefixIterator.move(charIterableFactory.createCharSequenceIterable(key))
            val suggestValues = prefixIterator.getDescendantValues(
                    createLocalPredicate(predicate, contextFields, projects))
            suggests += sequence {
                for (value in prefixTreesData.sort(tree, suggestValues).orEmpty()) {
                    if (!alreadySuggested.contains(value)) {
                        // The replaced part ends at the end of the token under caret, or at caret
                        val termStartIndex = tokenToReplace?.let { it.stopIndex + 1 } ?: caret
                        // Don't go past the end of the input
                        var replaceEndIndex = minOf(termStartIndex, input.length)
                        // Also skip the following spaces
                        while (input.length > replaceEndIndex && (input[replaceEndIndex] == ' ')) {
                            replaceEndIndex++
                        }
                        // The completion starts at the node start when a node is given, otherwise
                        // at inPosition.
                        val suggest: Suggestion? = suggestProcessor.getSuggestion(localContext, value, key,
                                ctx?.start?.startIndex ?: inPosition, replaceEndIndex)
                        if (suggest != null) {
                            alreadySuggested.add(value)
                            // Example: "Open" from two trees gives one item; the second call only
                            // marks the first through setMultiValue.
                            val optionKey = suggest.option.lowercase(Locale.ROOT)

                            val previousOption = usedOptions[optionKey]
                            if (previousOption != null) {
                                previousOption.setMultiValue()
                            } else {
                                usedOptions[optionKey] = suggest as SuggestItemImpl
                                yield(suggest)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun createLocalPredicate(localPredicate: IPredicate?,
                                     fields: Iterable<IField>?,
                                     projects: Collection<XdProject>): IPredicate {
        // The project and category match is applied in every case, and it is combined with the
        // caller's predicate when one is given.
        val predicate = MatchProjectsAndCategoryPredicate(context, ISearchContext.Activity.SUGGESTING_QUERY,
                entityType, projects, fields)
        return localPredicate?.let { AndPredicate(localPredicate, predicate) } ?: predicate
    }

    /**
     * A set is used so that tree keys shared by several fields are walked once.
     */
    private fun getTreeKeys(fields: Iterable<IField>): Iterable<PrefixIterableKey<*>> {
        return mutableSetOf<PrefixIterableKey<*>>().also {
            for (field in fields) {
                it.addAll(field.getTreeKeys(context))
            }
        }
    }

    /**
     * A zero-length completion at the caret with a trailing space, used for starters and closing
     * quotes where nothing typed is replaced.
     */
    private fun createSuggestItem(option: String, description: String): SuggestItemImpl {
        return createSuggestItem(option, description, caret, caret, caret, true)
    }

    private fun createSuggestItem(option: String, description: String, cursor: Int, completionStart: Int,
                                  completionEnd: Int, appendSpace: Boolean): SuggestItemImpl {
        return LocalizedSuggestItemImpl().also {
            it.option = option
            it.description = description
            if (appendSpace) {
                it.suffix = " "
            }
            it.matchingStart = 0
            // matchingEnd is the length of the typed prefix: caret 13 and completionStart 11 give
            // 2.
            it.matchingEnd = cursor - completionStart
            it.completionStart = completionStart
            it.completionEnd = completionEnd
        }
    }

    /**
     * Each override delegates to its suggest method. Those methods call the base visitor, which
     * visits the children through these overrides, and Unit is returned because the walk's result
     * is carried in suggests.
     */
    override fun visitSearchRequest(ctx: SearchParser.SearchRequestContext): Any {
        suggestSearchRequest(ctx);
        return Unit
    }

    override fun visitAndExpression(ctx: SearchParser.AndExpressionContext): Any {
        suggestAndExpression(ctx);
        return Unit
    }

    override fun visitOrExpression(ctx: SearchParser.OrExpressionContext): Any {
        suggestOrExpression(ctx);
        return Unit
    }

    override fun visitParenExpression(ctx: SearchParser.ParenExpressionContext): Any {
        suggestParenExpression(ctx);
        return Unit
    }

    override fun visitUnfinishedAndExpression(ctx: SearchParser.UnfinishedAndExpressionContext): Any {
        suggestUnfinishedAndExpression(ctx);
        return Unit
    }

    override fun visitUnfinishedOrExpression(ctx: SearchParser.UnfinishedOrExpressionContext): Any {
        suggestUnfinishedOrExpression(ctx);
        return Unit
    }

    override fun visitLinkedIssuesFilter(ctx: SearchParser.LinkedIssuesFilterContext): Any {
        suggestLinkedIssuesFilter(ctx);
        return Unit
    }

    override fun visitTerm(ctx: SearchParser.TermContext): Any {
        suggestTerm(ctx);
        return Unit
    }

    override fun visitSort(ctx: SearchParser.SortContext): Any {
        suggestSort(ctx);
        return Unit
    }

    override fun visitSortField(ctx: SearchParser.SortFieldContext): Any {
        suggestSortField(ctx);
        return Unit
    }

    override fun visitQuotedText(ctx: SearchParser.QuotedTextContext): Any {
        suggestQuotedText(ctx);
        return Unit
    }

    override fun visitCategorizedFilter(ctx: SearchParser.CategorizedFilterContext): Any {
        suggestCategorizedFilter(ctx);
        return Unit
    }

    override fun visitValueAttributeFilter(ctx: SearchParser.ValueAttributeFilterContext): Any {
        suggestValueAttributeFilter(ctx);
        return Unit
    }

    override fun visitRangeAttributeFilter(ctx: SearchParser.RangeAttributeFilterContext): Any {
        suggestRangeAttributeFilter(ctx);
        return Unit
    }

    override fun visitTextAttributeFilter(ctx: SearchParser.TextAttributeFilterContext): Any {
        suggestTextAttributeFilter(ctx);
        return Unit
    }

    override fun visitUnfinishedAttributeFilter(ctx: SearchParser.UnfinishedAttributeFilterContext): Any {
        suggestUnfinishedAttributeFilter(ctx);
        return Unit
    }

    override fun visitText(ctx: SearchParser.TextContext): Any {
        suggestText(ctx);
        return Unit
    }

    override fun visitNegativeSingleValue(ctx: SearchParser.NegativeSingleValueContext): Any {
        suggestNegativeSingleValue(ctx);
        return Unit
    }

    override fun visitEntityId(ctx: SearchParser.EntityIdContext): Any {
        suggestEntityId(ctx);
        return Unit
    }

    override fun visitPositiveSingleValue(ctx: SearchParser.PositiveSingleValueContext): Any {
        suggestPositiveSingleValue(ctx);
        return Unit
    }

    override fun visitValue(ctx: SearchParser.ValueContext): Any {
        suggestValue(ctx);
        return Unit
    }

    companion object {
        /**
         * Braces are skipped when computing keys in suggestText and getValueStartIndex.
         */
        private const val OPEN_BRACE = '{'
    }
}
