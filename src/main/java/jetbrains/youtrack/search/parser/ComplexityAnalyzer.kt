package jetbrains.youtrack.search.parser

import jetbrains.youtrack.search.SearchParser.*
import jetbrains.youtrack.search.antlr.descendantsOf
import org.antlr.v4.runtime.ParserRuleContext

// for SearchRequest

fun SearchRequestContext?.isComplexRequest(): Boolean = this != null && isComplexNode(this)

// for list of Term or TermItem

private fun <T : ParserRuleContext> Iterable<T>.isComplexSequence(): Boolean {
    // One node is complex only if it is itself complex; two or more nodes always make the sequence
    // complex.
    return when (count()) {
        0 -> false
        1 -> isComplexNode(iterator().next())
        else -> true
    }
}

// for ParserRuleContext

private fun isComplexNode(node: ParserRuleContext) = when (node) {
    is SearchRequestContext -> node.descendantsOf<TermContext>(excludeLinkedFilters = false).isComplexSequence()
    is TermContext -> node.getRuleContexts(TermItemContext::class.java).isComplexSequence()
    is TermItemContext -> isComplexTermItem(node)
    else -> false
}

// for TermItem

private fun isComplexTermItem(termItem: TermItemContext): Boolean {
    // Only the first child decides, so the item must have at least one child or first() throws.
    return when (termItem.children.first()) {
        // text, filter and sort tags are complex; single values and issue ids are not
        is QuotedTextContext,
        is NegativeTextContext -> true
        is PositiveSingleValueContext,
        is NegativeSingleValueContext -> false
        is CategorizedFilterContext,
        is SortContext -> true
        is EntityIdContext -> false
        is TextContext -> true
        // all other tags are not complex.
        else -> false
    }
}
