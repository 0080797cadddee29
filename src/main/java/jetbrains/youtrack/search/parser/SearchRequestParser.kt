/*
 * Parses a tokenized search query into a syntax tree by recursive descent. Each rule method takes
 * the word list, a start index and a caret index, and returns a node whose symbol records whether
 * the rule matched and how many words it consumed. A query is a list of AND-expressions separated
 * by OR. Each operand is either a parenthesised sub-query or a run of term items: quoted text,
 * #value and -value filters, category: value pairs, issue ids, plain text or spaces. Token-level
 * matching is delegated to the punctuation, tree-search, value, text, predefined and category
 * sub-parsers built in init. A shared set of context projects grows as positive project filters
 * are parsed and is passed to later rules and predicates, so call reuse before each parse; a caret
 * of zero or more means suggestion mode, and a negative caret means plain parsing.
 */
package jetbrains.youtrack.search.parser

import java.util.HashSet
import jetbrains.charisma.keyword.issue.IssueIdTreeKey
import jetbrains.charisma.parser.CategoryTreeKey
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.IPrefixTreesData
import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.PrefixIterableKey
import jetbrains.youtrack.parser.impl.WordStringUtil
import jetbrains.youtrack.search.ast.ASTNode
import jetbrains.youtrack.search.ast.Symbol
import jetbrains.youtrack.search.predicate.AndPredicate
import jetbrains.youtrack.search.predicate.FilterCategoryPredicate
import jetbrains.youtrack.search.predicate.MatchProjectsAndCategoryPredicate
import mu.KLogging

/**
 * data supplies the tree keys for the sub-parsers and the alone-value keys. context supplies the
 * default projects and filters the alone-value keys. valuePredicate, when non-null, is AND-ed into
 * text matching and passed to value and category matching. root is handed to reuse during
 * construction.
 */
class SearchRequestParser(
    data: IPrefixTreesData,
    private val context: IContext,
    private val valuePredicate: IPredicate?,
    root: ParseResult,
) : BaseParser() {

    /**
     * Sub-parsers assigned in init; getImportedParsers exposes all six to the base parser.
     */
    private val ip_TreeSearch: TreeSearchParser
    private val ip_Punctuation: PunctuationParser
    private val ip_Predefined: PredefinedParser
    private val ip_Value: ValueParser
    private val ip_Text: TextParser
    private val ip_Category: CategoryParser

    /**
     * Companion supplies the logger used when a category type cannot be determined.
     */
    companion object : KLogging()

    /**
     * Returns the six sub-parsers built in init, always in this fixed order.
     */
    override fun getImportedParsers(): Array<BaseParser> {
        return arrayOf(ip_TreeSearch, ip_Punctuation, ip_Predefined, ip_Value, ip_Text, ip_Category)
    }

    /**
     * Entry point called by the base parser; the words are matched as one SearchRequest beginning
     * at inPosition.
     */
    override fun start(words: List<IWord>, inPosition: Int, caret: Int): ASTNode {
        return ruleSearchRequest(words, inPosition, caret)
    }

    /**
     * Alone-value keys from data after the context filtered them; used by ruleAloneValue and by
     * TextParser.
     */
    private val aloneValueTreeKeys: Iterable<PrefixIterableKey<*>>
    /**
     * Root result last passed to reuse.
     */
    private var searchRequestNode: ParseResult? = null
    /**
     * Projects that scope value lookups, the sort, has and category ends, and the match predicate.
     * Set from the context on reuse and when an OR is accepted, and widened by positive project
     * filters while calculateQueryContext is true. Code below handles it being null.
     */
    private var contextProjects: Collection<XdProject>? = null
    /**
     * Fetched by bean name at construction, before init runs; used by ruleCategoryHead to look up
     * category names.
     */
    private val categoryTreeKey = ServiceLocator.getBean("categoryTreeKey") as CategoryTreeKey
    /**
     * Fetched by bean name at construction; the only tree key ruleIssue matches issue ids against.
     */
    private val issueIdTreeKey = ServiceLocator.getBean("issueIdTreeKey") as IssueIdTreeKey

    /**
     * Matches an OrExpression as the body. Only if the body is accepted does it append an
     * end-of-input symbol at the index just after it. Example: a body at inPosition 0 with length
     * 3 puts the end-of-input check at index 3.
     */
    fun ruleSearchRequest(
        words: List<IWord>,
        inPosition: Int,
        caret: Int,
    ): SearchRequestNode {

        val symbolName = "SearchRequest"

        val astType = SearchRequestNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as SearchRequestNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.OrExpression.var

        tmp = ruleOrExpression(words, inPosition, caret)
        node.addChild("body", tmp)
        st.append(tmp)

        // Without an accepted body no end symbol is appended, and st is never closed with
        // appendFinal.
        if (tmp.accepted) {
            st.length += tmp.length
            val pos = inPosition + tmp.length

            tmp = createEofSymbol(words, pos)


            //  "final" symbol

            st.appendFinal(tmp)

        }
        // After setSymbol the node reports the combined acceptance and length, which the exit
        // event and callers read.
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Parses one AndExpression, then repeats OR punctuation, any number of spaces and another
     * AndExpression. Each repetition is built in its own concatenation st2, and pos advances only
     * when the whole repetition is accepted. A trailing OR with no operand therefore ends the loop
     * without adding to the length. Example: "a OR b OR c" gives orHead a and orTail children b
     * and c.
     */
    fun ruleOrExpression(words: List<IWord>, inPosition: Int, caret: Int): OrExpressionNode {

        val symbolName = "OrExpression"

        val astType = OrExpressionNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as OrExpressionNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.AndExpression.var

        tmp = ruleAndExpression(words, inPosition, caret)
        node.addChild("orHead", tmp)
        st.append(tmp)

        if (tmp.accepted) {
            st.length += tmp.length
            var pos = inPosition + tmp.length


            // ~Concatenation.Repetition

            var st1: Symbol = createTransitiveSymbol(pos)
            // Each pass starts from pos, the index just after the last complete operand.
            while (true) {
                var pos1 = pos
                var st2 = createConcatenationSymbol(pos1)


                // ~Concatenation.Punctuation.start


                tmp = ip_Punctuation.ruleOr(
                    words, pos1, caret
                )


                // Children are added as each part is tried, including parts of a repetition that
                // is later rejected.
                node.addChild(null, tmp)
                st2.append(tmp)

                if (tmp.accepted) {
                    st2.length += tmp.length
                    pos1 += tmp.length


                    // After an OR the query context is no longer tracked


                    tmp = createCustomSymbol(pos1)


                    // This runs as soon as the OR word is accepted, before the right operand is
                    // parsed. Context projects go back to the context's own set, and
                    // calculateQueryContext stays false for the rest of the parse. Project filters
                    // before the OR therefore stop applying to later terms, and filters after it
                    // no longer change contextProjects.
                    resetContextProjects()
                    calculateQueryContext = false
                    st2.append(tmp)

                    if (tmp.accepted) {
                        st2.length += tmp.length
                        pos1 += tmp.length


                        // ~Concatenation.Repetition

                        var st5: Symbol = createTransitiveSymbol(pos1)
                        var pos5 = pos1
                        // Consumes spaces until ruleSpace rejects a word; only the spaces before
                        // that word count toward st5's length.
                        while (true) {
                            var st6 = createConcatenationSymbol(pos5)


                            // ~Concatenation.Punctuation.space


                            tmp = ip_Punctuation.ruleSpace(
                                words, pos5, caret
                            )


                            node.addChild(null, tmp)
                            tmp = st6.appendFinal(tmp)
                            st5.append(tmp)

                            // The rejected space attempt ends the loop, and pos5 is left at the
                            // first word that is not a space.
                            if (!tmp.accepted) {
                                break
                            }
                            st5.length += tmp.length
                            pos5 += tmp.length
                        }



                        st2.append(st5)

                        if (st5.accepted) {
                            st2.length += st5.length
                            pos1 += st5.length

                            // ~Concatenation.OrExpression.tail

                            tmp = ruleAndExpression(words, pos1, caret)
                            node.addChild("orTail", tmp)
                            st2.appendFinal(tmp)
                        }
                    }
                }

                // A rejected repetition closes the list. st1 is appended to st without that
                // repetition's length, so the expression ends after its last complete operand.
                tmp = st2
                st1.append(tmp)

                if (!tmp.accepted) {
                    st.appendFinal(st1)
                    break
                }
                st1.length += tmp.length
                pos += tmp.length
            }

        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Same shape as ruleOrExpression, with AND punctuation between AndOperands. Accepting AND
     * leaves contextProjects and calculateQueryContext untouched, so project filters keep applying
     * across AND.
     */
    fun ruleAndExpression(words: List<IWord>, inPosition: Int, caret: Int): AndExpressionNode {

        val symbolName = "AndExpression"

        val astType = AndExpressionNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as AndExpressionNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.AndOperand.var

        tmp = ruleAndOperand(words, inPosition, caret)
        node.addChild("andHead", tmp)
        st.append(tmp)

        if (tmp.accepted) {
            st.length += tmp.length
            var pos = inPosition + tmp.length


            // ~Concatenation.Repetition

            var st1: Symbol = createTransitiveSymbol(pos)
            while (true) {
                var pos1 = pos
                var st2 = createConcatenationSymbol(pos1)


                // ~Concatenation.Punctuation.start


                tmp = ip_Punctuation.ruleAnd(
                    words, pos1, caret
                )


                node.addChild(null, tmp)
                st2.append(tmp)

                if (tmp.accepted) {
                    st2.length += tmp.length
                    pos1 += tmp.length


                    // Unlike the OR branch, no context state is reset here.
                    tmp = createCustomSymbol(pos1)


                    st2.append(tmp)

                    if (tmp.accepted) {
                        st2.length += tmp.length
                        pos1 += tmp.length


                        // ~Concatenation.Repetition

                        var st5: Symbol = createTransitiveSymbol(pos1)
                        var pos5 = pos1
                        while (true) {
                            var st6 = createConcatenationSymbol(pos5)


                            // ~Concatenation.Punctuation.space


                            tmp = ip_Punctuation.ruleSpace(
                                words, pos5, caret
                            )


                            node.addChild(null, tmp)
                            tmp = st6.appendFinal(tmp)
                            st5.append(tmp)

                            if (!tmp.accepted) {
                                break
                            }
                            st5.length += tmp.length
                            pos5 += tmp.length
                        }



                        st2.append(st5)

                        if (st5.accepted) {
                            st2.length += st5.length
                            pos1 += st5.length

                            // ~Concatenation.AndExpression.tail

                            tmp = ruleAndOperand(words, pos1, caret)
                            node.addChild("andTail", tmp)
                            st2.appendFinal(tmp)
                        }
                    }
                }

                tmp = st2
                st1.append(tmp)

                if (!tmp.accepted) {
                    st.appendFinal(st1)
                    break
                }
                st1.length += tmp.length
                pos += tmp.length
            }

        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Alternation tried in order: first a parenthesised OrExpression followed by an optional
     * space, then a Term. The first accepted branch sets st.accepted and st.length; both branches
     * start at inPosition.
     */
    fun ruleAndOperand(words: List<IWord>, inPosition: Int, caret: Int): AndOperandNode {

        val symbolName = "AndOperand"

        val astType = AndOperandNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as AndOperandNode

        var tmp: Symbol
        var st = createAlternationSymbol(inPosition)

        //Alternation.Concatenation.0

        // ~Concatenation.LeftParenthesis.start

        if (!st.accepted) {
            var pos = inPosition
            var st1 = createConcatenationSymbol(pos)


            // ~Concatenation.Punctuation.left paren


            tmp = ip_Punctuation.ruleLeftParenthesis(
                words, pos, caret
            )


            node.addChild(null, tmp)
            st1.append(tmp)

            if (tmp.accepted) {
                st1.length += tmp.length
                pos += tmp.length


                // ~Concatenation.OrExpression.body

                tmp = ruleOrExpression(words, pos, caret)
                node.addChild("orExpression", tmp)
                st1.append(tmp)

                if (tmp.accepted) {
                    st1.length += tmp.length
                    pos += tmp.length


                    // ~Concatenation.Punctuation.right paren

                    tmp = ip_Punctuation.ruleRightParenthesis(
                        words, pos, caret
                    )


                    node.addChild(null, tmp)
                    st1.append(tmp)

                    if (tmp.accepted) {
                        st1.length += tmp.length
                        pos += tmp.length

                        // ~Concatenation.Punctuation.opt space

                        tmp = ip_Punctuation.ruleOptSpace(words, pos, caret)
                        node.addChild(null, tmp)
                        st1.appendFinal(tmp)


                    }
                }
            }

            // Length is copied only on success, so a partial parenthesised match contributes no
            // length.
            st.accepted = st1.accepted
            st.append(st1)

            if (st1.accepted) {
                st.length = st1.length
            }
        }

        if (!st.accepted) {
            var pos = inPosition

            tmp = ruleTerm(words, pos, caret)
            tmp = node.addChild("term", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Repeats TermItem from inPosition until one is rejected and sums the accepted lengths.
     * Example: items of lengths 1, 2 and 1 followed by a rejected item give a Term of length 4
     * with four item children, the rejected one included.
     */
    fun ruleTerm(words: List<IWord>, inPosition: Int, caret: Int): TermNode {

        val symbolName = "Term"

        val astType = TermNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as TermNode

        var tmp: Symbol
        var st = createTransitiveSymbol(inPosition)
        run loop@{
            var pos = inPosition
            while (true) {

                // ~Concatenation.TermItem.var

                tmp = ruleTermItem(words, pos, caret)
                tmp = node.addChild("item", tmp)

                st.append(tmp)

                // The rejected item ends the Term; pos is not advanced past it.
                if (!tmp.accepted) {
                    break
                }
                st.length += tmp.length
                pos += tmp.length
            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * The first accepted alternative wins, in this order: quoted text, negative text, #value,
     * -value, category: value, issue id, free text, space. Every structured form therefore gets
     * first claim on the words before they fall through to free text. Each alternative starts
     * again at inPosition.
     */
    fun ruleTermItem(words: List<IWord>, inPosition: Int, caret: Int): TermItemNode {

        val symbolName = "TermItem"

        val astType = TermItemNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as TermItemNode

        var tmp: Symbol
        var st = createAlternationSymbol(inPosition)

        //Alternation.Concatenation.0

        // ~Concatenation.Terminal.quotedText

        if (!st.accepted) {
            var pos = inPosition

            tmp = ip_Text.ruleQuotedText(words, pos, caret)
            tmp = node.addChild("quotedText", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }
        if (!st.accepted) {
            var pos = inPosition

            tmp = ip_Text.ruleNegativeText(words, pos, caret)
            tmp = node.addChild("negativeText", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }

        if (!st.accepted) {
            var pos = inPosition
            var st1 = createConcatenationSymbol(pos)


            // Kept as a local variable because, once accepted, it is passed to
            // addContextProjectForAloneValue.
            val positiveAloneSymbol = rulePositiveAloneValue(words, pos, caret)
            node.addChild("positiveAlone", positiveAloneSymbol)
            st1.append(positiveAloneSymbol)

            if (positiveAloneSymbol.accepted) {
                st1.length += positiveAloneSymbol.length
                pos += positiveAloneSymbol.length


                tmp = createCustomSymbol(pos)

                // Runs only after the #value is accepted, so later items in the query see any
                // project it adds.
                addContextProjectForAloneValue(positiveAloneSymbol)
                st1.appendFinal(tmp)

            }

            st.accepted = st1.accepted
            st.append(st1)

            if (st1.accepted) {
                st.length = st1.length
            }
        }

        if (!st.accepted) {
            var pos = inPosition

            tmp = ruleNegativeAloneValue(words, pos, caret)
            tmp = node.addChild("negativeAlone", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }

        if (!st.accepted) {
            var pos = inPosition
            var st1 = createConcatenationSymbol(pos)


            // Kept as a local variable because, once accepted, it is passed to
            // addContextProjectForCategorized.
            val categorizedSymbol = ruleCategorized(words, pos, caret)
            node.addChild("categorized", categorizedSymbol)
            st1.append(categorizedSymbol)

            if (categorizedSymbol.accepted) {
                st1.length += categorizedSymbol.length
                pos += categorizedSymbol.length


                tmp = createCustomSymbol(pos)

                // Runs only after the whole category: value pair is accepted; later terms and
                // suggestions see any projects it adds.
                addContextProjectForCategorized(categorizedSymbol)
                st1.appendFinal(tmp)

            }

            st.accepted = st1.accepted
            st.append(st1)

            if (st1.accepted) {
                st.length = st1.length
            }
        }

        if (!st.accepted) {
            var pos = inPosition

            // Tried only after every filter form has been rejected; ruleIssue itself accepts
            // nothing in suggestion mode.
            tmp = ruleIssue(words, pos, caret)
            tmp = node.addChild("issue", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }
        if (!st.accepted) {
            var pos = inPosition

            // The predicate is built at this call, so it uses contextProjects as extended by
            // earlier items in the query.
            tmp = ip_Text.ruleText(words, pos, caret, createLocalPredicate(caret, valuePredicate))
            tmp = node.addChild("text", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }
        if (!st.accepted) {
            var pos = inPosition

            tmp = ip_Punctuation.ruleSpace(words, pos, caret)
            tmp = node.addChild("space", tmp)

            st.accepted = tmp.accepted
            st.append(tmp)

            if (tmp.accepted) {
                st.length = tmp.length
            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Parses a category head, an optional space, then an end chosen by the head's category type.
     * SORT leads to the sort end, HAS to the has end, and SEARCH to a named-attribute value end
     * for the head's fields. Each type check is a custom symbol whose acceptance is the
     * comparison, so at most one end rule is called. A head of any other type leaves the
     * alternation unaccepted.
     */
    fun ruleCategorized(words: List<IWord>, inPosition: Int, caret: Int): CategorizedNode {

        val symbolName = "Categorized"

        val astType = CategorizedNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as CategorizedNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.CategoryHead.var

        val headSymbol = ruleCategoryHead(words, inPosition, caret)
        node.addChild("head", headSymbol)
        st.append(headSymbol)

        if (headSymbol.accepted) {
            st.length += headSymbol.length
            var pos = inPosition + headSymbol.length


            // ~Concatenation.Punctuation.opt space

            tmp = ip_Punctuation.ruleOptSpace(words, pos, caret)
            node.addChild(null, tmp)
            st.append(tmp)

            if (tmp.accepted) {
                st.length += tmp.length
                pos += tmp.length


                // ~Concatenation.Alternation.var

                var st1: Symbol = createAlternationSymbol(pos)

                //Alternation.Concatenation.0

                // ~Concatenation.SortEnd.var

                if (!st1.accepted) {
                    var pos = pos
                    var st2 = createAlternationSymbol(pos)

                    //Alternation.Concatenation.0

                    // ~Concatenation.FieldValueHead.sort


                    if (!st2.accepted) {
                        var pos = pos
                        var st3 = createConcatenationSymbol(pos)


                        tmp = createCustomSymbol(pos)


                        // Identity comparison with the enum constant; only a sort head reaches
                        // ruleSortEnd, which receives the current contextProjects.
                        tmp.accepted = headSymbol.type === CategoryType.SORT
                        st3.append(tmp)

                        if (tmp.accepted) {
                            st3.length += tmp.length
                            pos += tmp.length


                            tmp = ip_Predefined.ruleSortEnd(
                                words, pos, caret, contextProjects
                            )
                            node.addChild("sortEnd", tmp)
                            st3.appendFinal(tmp)

                        }

                        st2.accepted = st3.accepted
                        st2.append(st3)

                        if (st3.accepted) {
                            st2.length = st3.length
                        }
                    }

                    if (!st2.accepted) {
                        var pos = pos
                        var st3 = createConcatenationSymbol(pos)


                        tmp = createCustomSymbol(pos)


                        // Only a has head reaches ruleHasEnd; a sort head whose end was rejected
                        // also falls through here and is rejected by this check.
                        tmp.accepted = headSymbol.type === CategoryType.HAS
                        st3.append(tmp)

                        if (tmp.accepted) {
                            st3.length += tmp.length
                            pos += tmp.length


                            tmp = ip_Predefined.ruleHasEnd(
                                words, pos, caret, contextProjects
                            )
                            node.addChild("hasEnd", tmp)
                            st3.appendFinal(tmp)

                        }

                        st2.accepted = st3.accepted
                        st2.append(st3)

                        if (st3.accepted) {
                            st2.length = st3.length
                        }
                    }

                    if (!st2.accepted) {
                        var pos = pos
                        var st3 = createConcatenationSymbol(pos)


                        tmp = createCustomSymbol(pos)

                        tmp.accepted = headSymbol.type === CategoryType.SEARCH
                        st3.append(tmp)

                        if (tmp.accepted) {
                            st3.length += tmp.length
                            pos += tmp.length


                            tmp = ip_Category.ruleNamedAttributeEnd(
                                words, pos, caret, contextProjects, headSymbol.fields!!
                            )
                            node.addChild("valueEnd", tmp)
                            st3.appendFinal(tmp)

                        }

                        st2.accepted = st3.accepted
                        st2.append(st3)

                        if (st3.accepted) {
                            st2.length = st3.length
                        }
                    }


                    st1.accepted = st2.accepted
                    st1.append(st2)

                    if (st2.accepted) {
                        st1.length = st2.length
                    }
                }

                st.appendFinal(st1)
            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Matches a category name from the category tree followed by ':'. It records the alias text,
     * the matched fields sorted by ordinal, and the category type taken from the first of those
     * fields.
     */
    fun ruleCategoryHead(words: List<IWord>, inPosition: Int, caret: Int): CategoryHeadNode {

        val symbolName = "CategoryHead"

        val astType = CategoryHeadNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as CategoryHeadNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.TreeSearch.key

        // Suggesting when the caret is at the end of input or inside the current word
        val isSuggest =
            caret >= 0 && (words.size <= inPosition || words[inPosition].containsPosition(
                caret
            ))

        // Example for isSuggest: caret 12, three words and inPosition 3 give true because no word
        // remains, while caret -1 gives false at any position. The category filter predicate
        // depends on this flag and is AND-ed with the project match predicate.
        val fieldSymbol = ip_TreeSearch.ruleTreeValueGreed(words, inPosition, caret,
            listOf(categoryTreeKey),
            createLocalPredicate(caret, FilterCategoryPredicate.get(isSuggest)),
            SuggestProcessor.CATEGORY_PROCESSOR,
            "keyword"
        )
        node.addChild("field", fieldSymbol)
        st.append(fieldSymbol)

        if (fieldSymbol.accepted) {
            st.length += fieldSymbol.length
            var pos = inPosition + fieldSymbol.length


            // ~Concatenation.Terminal.':'

            tmp = createTerminalSymbol(words, pos, ":", caret, "", false)
            st.append(tmp)

            if (tmp.accepted) {
                st.length += tmp.length
                pos += tmp.length


                tmp = createCustomSymbol(pos)

                // The alias is the exact text of the words the field symbol covered, from its
                // first index to its last inclusive. Example: position 4 and length 2 join words 4
                // and 5.
                node.setFieldAlias(WordStringUtil.toString(words, fieldSymbol.position, fieldSymbol.position + fieldSymbol.length - 1))

                // toSet drops duplicate field nodes before mapping. Sorting by ordinal fixes which
                // field firstOrNull picks for the type lookup.
                node.fields = fieldSymbol.treeValues?.filterIsInstance<BaseFieldNode>()?.toSet()
                    ?.map { it.field }
                    ?.sortedBy { it.ordinal }
                try {
                    // If no BaseFieldNode was matched, fields is null or empty and the !! throws.
                    // The warning logs the symbol, the tree values, every word with its type, the
                    // position and the caret. The exception is then rethrown, so the whole parse
                    // fails.
                    node.type = CategoryType.fromField(node.fields?.firstOrNull()!!)
                } catch (e: NullPointerException) {
                    logger.warn(
                        "Cannot get category type, " +
                                "field symbol - $fieldSymbol, " +
                                "tree values - ${fieldSymbol.treeValues?.joinToString()}, " +
                                "words - ${words.joinToString { w -> "word: \"${w.word}\" type: ${w.type.name}" }}, " +
                                "position - $inPosition, " +
                                "caret - $caret"
                    )
                    throw e;
                }

                st.appendFinal(tmp)

            }
        }

        node.setAtom(true, true)
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Matches the '#' marker, then whatever ruleNoSpaceNoEof accepts at the next index, then an
     * alone value. The value child is what addContextProjectForAloneValue later inspects.
     */
    fun rulePositiveAloneValue(
        words: List<IWord>,
        inPosition: Int,
        caret: Int,
    ): PositiveAloneValueNode {

        val symbolName = "PositiveAloneValue"

        val astType = PositiveAloneValueNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as PositiveAloneValueNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.Terminal.'#'

        tmp = createTerminalSymbol(words, inPosition, "#", caret, "SearchRequest.filter_by_value", false)
        st.append(tmp)

        if (tmp.accepted) {
            st.length += tmp.length
            var pos = inPosition + tmp.length


            // ~Concatenation.Punctuation.no space no eof

            tmp = ip_Punctuation.ruleNoSpaceNoEof(words, pos, caret)
            node.addChild(null, tmp)
            st.append(tmp)

            if (tmp.accepted) {
                st.length += tmp.length
                pos += tmp.length


                tmp = ruleAloneValue(words, pos, caret)
                node.addChild("value", tmp)

                st.appendFinal(tmp)

            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Same sequence as rulePositiveAloneValue with '-' as the marker. Accepting it never changes
     * contextProjects, since only the positive form is passed to addContextProjectForAloneValue.
     */
    fun ruleNegativeAloneValue(
        words: List<IWord>,
        inPosition: Int,
        caret: Int,
    ): NegativeAloneValueNode {

        val symbolName = "NegativeAloneValue"

        val astType = NegativeAloneValueNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as NegativeAloneValueNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.Terminal.'-'

        tmp = createTerminalSymbol(words, inPosition, "-", caret, "SearchRequest.exclude_value", false)
        st.append(tmp)

        if (tmp.accepted) {
            st.length += tmp.length
            var pos = inPosition + tmp.length


            // ~Concatenation.Punctuation.no space no eof

            tmp = ip_Punctuation.ruleNoSpaceNoEof(words, pos, caret)
            node.addChild(null, tmp)
            st.append(tmp)

            if (tmp.accepted) {
                st.length += tmp.length
                pos += tmp.length


                tmp = ruleAloneValue(words, pos, caret)
                node.addChild("value", tmp)

                st.appendFinal(tmp)

            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Looks up a value among the filtered alone-value keys, scoped by contextProjects and
     * valuePredicate.
     */
    fun ruleAloneValue(words: List<IWord>, inPosition: Int, caret: Int): AloneValueNode {

        val symbolName = "AloneValue"

        val astType = AloneValueNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as AloneValueNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)


        // ~Concatenation.Value.var

        val valueSymbol = ip_Value.ruleValue(words, inPosition, caret, aloneValueTreeKeys, contextProjects, null,
            valuePredicate, SuggestProcessor.ALONE_VALUE_PROCESSOR)

        node.addChild("value", valueSymbol)
        st.append(valueSymbol)

        if (valueSymbol.accepted) {
            st.length += valueSymbol.length
            var pos = inPosition + valueSymbol.length


            tmp = createCustomSymbol(pos)

            // Once the value symbol is accepted the node is kept, but an unknown identifier
            // carries a can't-find error, and a zero-length match carries a value-expected error.
            // Only otherwise are the matched tree values stored as filterValues, which the
            // context-project logic reads.
            if (valueSymbol.badIdentifier) {
                node.error = (
                    ParseErrorImpl(
                        localizer.localizedMsg(
                            "SearchRequest.Can_t_find_value_{0}",
                            valueSymbol.identifier
                        )
                    )
                )
            } else if (valueSymbol.length == 0) {
                node.error = ParseErrorImpl(localizer.localizedMsg("SearchRequest.Value_is_expected"))
            } else {
                node.filterValues = valueSymbol.treeValues
            }
            st.appendFinal(tmp)

        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Matches an issue id against the issue-id tree, but only outside suggestion mode. The item is
     * rejected when no tree value came back; otherwise the first tree value, cast to IFieldValue,
     * becomes issueValue.
     */
    fun ruleIssue(words: List<IWord>, inPosition: Int, caret: Int): IssueNode {

        val symbolName = "Issue"

        val astType = IssueNode
        if (isDebug) {
            fireNonTerminalEnter(symbolName)
        }

        val node = astType.createNode() as IssueNode

        var tmp: Symbol
        var st = createConcatenationSymbol(inPosition)

        // ~Concatenation.Not in suggest mode

        tmp = createCustomSymbol(inPosition)
        // Example: caret -1 accepts and the lookup runs, while caret 0 or more rejects at once so
        // no issue lookup happens.
        tmp.accepted = caret < 0

        st.append(tmp)

        if (tmp.accepted) {
            st.length += tmp.length
            var pos = inPosition + tmp.length


            val valueSymbol = ip_Value.ruleValue(words, pos, caret, listOf(issueIdTreeKey), contextProjects, null, valuePredicate, SuggestProcessor.VALUE_PROCESSOR)
            node.addChild("value", valueSymbol)
            st.append(valueSymbol)

            if (valueSymbol.accepted) {
                st.length += valueSymbol.length
                var pos = pos + valueSymbol.length


                tmp = createCustomSymbol(pos)

                // A match with a null or empty list of tree values is turned into a rejection at
                // this step, even though the value symbol itself was accepted.
                if (valueSymbol.treeValues == null || valueSymbol.treeValues!!.isEmpty()) {
                    tmp.accepted = false
                } else {
                    ((node as IssueNode)).issueValue = valueSymbol.treeValues?.firstOrNull() as IFieldValue<*>
                }
                st.appendFinal(tmp)

            }
        }
        node.setSymbol(words, st)


        if (isDebug) {
            fireNonTerminalExit(symbolName, node.accepted, words, inPosition, node.length)
        }
        return node
    }

    /**
     * Rebinds the parser to a new root result and restores the context projects and the query
     * context flag.
     */
    fun reuse(node: ParseResult) {
        searchRequestNode = node
        // Both resets are needed because a previous parse containing OR leaves
        // calculateQueryContext false and may leave contextProjects extended.
        calculateQueryContext = true
        resetContextProjects()
    }

    /**
     * Replaces any accumulated projects with the context's own set; called by reuse and on each
     * accepted OR.
     */
    private fun resetContextProjects() {
        contextProjects = context.getContextProjects()
    }

    /**
     * Set back to true by init and reuse. While it is false, neither addContextProject method
     * changes contextProjects.
     */
    private var calculateQueryContext = true // False once the query contains OR.

    /**
     * Collects projects named by project-field values on both sides of each category value: the
     * left value, and the right value of any range end. Only values marked pos are used. If any
     * were found and no OR has been seen, they are unioned with the current contextProjects into a
     * new set. Example: context {A} and query "project: B" give {A, B}; with null contextProjects
     * the result is {B}.
     */
    private fun addContextProjectForCategorized(categorized: CategorizedNode) {
        val addProjects: MutableSet<XdProject> = HashSet()
        for (categoryValueNode in categorized.getCategoryValues()) {
            for (f in get(categoryValueNode, leftValue) + get(get(categoryValueNode, rangeEnd), rightValue)) {
                val field = f.field
                // Only fields equal to the predefined project field bean count; the bean is
                // fetched again for each field.
                if (field == ServiceLocator.getBean("predefinedFieldProject") as? IField) {
                    f.fieldValues?.forEach { f ->
                        if (f is ProjectFieldValue) {
                            if (categoryValueNode.pos) {
                                // For positive filters, we find a definitive project
                                addProjects.add(f.fieldValue)
                            }
                        }
                    }
                }
            }
        }
        // The flag is checked after collection, so the loops still run after an OR and only the
        // assignment is skipped.
        if (addProjects.isNotEmpty() && calculateQueryContext) {
            contextProjects?.let { projects -> addProjects.addAll(projects) }
            contextProjects = addProjects
        }
    }

    /**
     * Adds the project of a #value when no OR has been seen and the value's first filter value is
     * a ProjectFieldValue. The value's alone field must also report the project field's unique id
     * among its ids. If any condition fails, the method returns with no change.
     */
    private fun addContextProjectForAloneValue(aloneValueNode: PositiveAloneValueNode) {
        if (!calculateQueryContext) return
        // Takes the first child stored under positiveAloneValue; a missing node or empty
        // filterValues leads to the early return below.
        val fieldProjectNode: AloneValueNode? = (get(aloneValueNode, positiveAloneValue).firstOrNull() as AloneValueNode?)

        val projectFieldValue = fieldProjectNode?.filterValues?.firstOrNull() ?: return
        if (projectFieldValue !is ProjectFieldValue) return
        val project = projectFieldValue.fieldValue

        // aloneField is required on a ProjectFieldValue that reaches this point. The ids it
        // returns decide whether the value counts as a project filter.
        val field = projectFieldValue.aloneField!!
        val fieldKeys = field.getIdsForFieldValue(projectFieldValue, context)
        val projectField = ServiceLocator.getBean("predefinedFieldProject") as IField
        if (!fieldKeys.contains(projectField.uniqueId)) {
            // the value does not belong to the project field
            return
        }

        // A new set is built rather than adding to the current collection, which stays as it was.
        // Example: null gives {P}, and {A} gives {A, P}.
        val projects = contextProjects
        if (projects == null) {
            contextProjects = setOf(project)
        } else {
            val set = HashSet(projects)
            set.add(project)
            contextProjects = set
        }
    }

    /**
     * Builds a project-and-category match predicate for the current activity, suggesting or
     * parsing depending on the caret, over contextProjects copied to a list. When localPredicate
     * is given, the two are AND-ed. Because it is built at each call, it reflects projects added
     * by earlier terms.
     */
    private fun createLocalPredicate(caret: Int, localPredicate: IPredicate?): IPredicate {

        val predicate =
            MatchProjectsAndCategoryPredicate(
                context,
                if (caret >= 0) IContext.Activity.SUGGESTING_QUERY else IContext.Activity.PARSING_QUERY,
                contextProjects?.toList(), null
            )

        return localPredicate?.let { AndPredicate(it, predicate) } ?: predicate
    }

    /**
     * Runs after the property initializers above it, so the category and issue tree keys are
     * already fetched. aloneValueTreeKeys must be assigned before TextParser is created, and
     * reuse(root) sets contextProjects before any sub-parser exists.
     */
    init {
        calculateQueryContext = true
        aloneValueTreeKeys = context.filterAloneValueKeys(data.aloneValueTreeKeys)
        reuse(root)

        // One TreeSearchParser and one PunctuationParser are shared. ValueParser wraps both,
        // TextParser reuses the tree search parser, and the predefined and category parsers reuse
        // the same punctuation and value parsers.
        val treeSearchParser = TreeSearchParser(data, context)
        val punctParser = PunctuationParser()
        val valueParser = ValueParser(treeSearchParser, punctParser)

        ip_TreeSearch = treeSearchParser
        ip_Punctuation = punctParser
        ip_Value = valueParser
        ip_Text = TextParser(treeSearchParser, aloneValueTreeKeys)
        ip_Predefined = PredefinedParser(punctParser, valueParser, context)
        ip_Category = CategoryParser(punctParser, valueParser, valuePredicate, context)
    }


}
