/*
 * Wraps one parsed search query, holding the raw text, its ANTLR tree, the search context and the
 * entity type, and answers questions about the query by walking or visiting that tree. The getters
 * for styles, text search, errors and sorts rebuild their results from the tree on each access
 * instead of caching them. setSortProperties works the other way: it prints the tree back to text
 * with a new sort clause. Subclasses decide whether the query is a relevance or looks-like search,
 * and the sort-by-relevance checks below combine those answers with the OR and explicit-sort
 * checks.
 */
package jetbrains.youtrack.search.parser

import java.util.Locale

import jetbrains.charisma.keyword.predefinedFieldIssue
import jetbrains.charisma.keyword.predefinedFieldSortBy
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.filter.BaseFieldNode
import jetbrains.charisma.parser.search.FieldSort
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.youtrack.api.context.ISearchContext
import jetbrains.youtrack.api.parser.HeavyRequestException
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.api.parser.SortProperty
import jetbrains.youtrack.api.search.RenderingUtil
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.SearchParser
import jetbrains.youtrack.search.antlr.RuleContextFilter
import jetbrains.youtrack.search.antlr.SearchRequestPrinter
import jetbrains.youtrack.search.antlr.SearchStylesVisitor
import jetbrains.youtrack.search.executor.HeavySearchRequestExecutor
import jetbrains.youtrack.search.parser.issue.IssuesParseResultImpl
import jetbrains.youtrack.search.antlr.ParseErrorsVisitor

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.isNotEmpty

import org.antlr.v4.runtime.tree.ParseTreeWalker

abstract class AbstractParseResult<T>(override val inputQuery: String, val parseTree: SearchParser.SearchRequestContext, override val context: ISearchContext, entityType: XdEntityType<out T>) : IParseResult<T> where T : XdEntity, T : XdProjectDocument {
  /**
   * Unchecked cast from the out-projected constructor type, so that FieldSort and
   * HeavySearchRequestExecutor can be handed an invariant XdEntityType<T>.
   */
  val entityType: XdEntityType<T> = entityType as XdEntityType<T>

  override val isComplexRequest: Boolean
    get() = parseTree.isComplexRequest()

  override fun shouldIgnoreUnresolvedSetting(): Boolean {
    return false
  }

  override val styleRanges: Iterable<StyleRange>
    get() {
      val result: MutableList<StyleRange> = ArrayList<StyleRange>()
      // The visitor appends ranges into result as it walks, so the list is complete only after
      // visit returns.
      val visitor = SearchStylesVisitor(result, inputQuery)
      visitor.visit(parseTree)
      return result
    }

  override fun getTextSearch(field: IField?): Collection<String> {
    return TextSearchAnalyzer.getTextSearch(parseTree, field)
  }

  /**
   * Syntax errors take priority: the heavy executor runs only when the tree has none. A
   * HeavyRequestException is logged and the empty syntax list is returned, so semantic errors are
   * silently skipped for such queries.
   */
  override val parseErrors: Iterable<ParseErrorImpl>?
    get() {
      val parseErrors = syntaxErrors
      if (parseErrors.isEmpty()) {
        try {
          val executor = HeavySearchRequestExecutor(this.entityType, context)
          val simpleErrors = executor.filter(parseTree)

          // shortcut
          if (!simpleErrors.isEmpty()) {
            val errors: MutableCollection<ParseErrorImpl> = ArrayList<ParseErrorImpl>()
            for (simpleError in simpleErrors) {
              errors.add(ParseErrorImpl(simpleError))
            }
            return errors
          }
        } catch (e: HeavyRequestException) {
          IssuesParseResultImpl.logger.warn("Can't check search request for errors: " + e.message)
        }
      }
      return parseErrors
    }

  override val syntaxErrors: Iterable<ParseErrorImpl>?
    get() {
      val conv = ParseErrorsVisitor(context)
      return conv.visit(parseTree)
    }

  override fun hasOrExpression(): Boolean {
    return parseTree.hasOrExpression
  }

  override fun hasAndExpression(): Boolean {
    return parseTree.hasAndExpression
  }

  /**
   * With considerCustomOrder false, CustomOrderSort entries are dropped first, so a query whose
   * only sort is a custom order counts as not explicitly sorted.
   */
  override fun hasExplicitSort(folder: XdIssueFolder?, considerCustomOrder: Boolean): Boolean {
    var sorts: Iterable<Any?> = getSortProperties(folder, false)
    if (!considerCustomOrder) {
      sorts = sorts.filter { it !is CustomOrderSort }
    }
    return sorts.any()
  }

  override fun getSortProperties(folder: XdIssueFolder?): Iterable<SortProperty<T>> {
    return getSortProperties(folder, true)
  }

  /**
   * Returns query text, not a new parse result. Blank input yields just the sort clause or an
   * empty string. A query without a sort clause gets the clause appended after its last term.
   * Otherwise the last existing sort clause is replaced and every earlier one is omitted from the
   * output.
   */
  override fun setSortProperties(sortProperties: Iterable<SortProperty<*>>): String {
    val existingSorts: MutableList<SearchParser.SortContext> = ArrayList<SearchParser.SortContext>()
    // Collects every SortContext in the tree, in walk order, so last() below is the final sort
    // clause in the query.
    ParseTreeWalker().walk(RuleContextFilter(SearchParser.SortContext::class.java, existingSorts, true), parseTree)
    // Null when no properties are given. Non-FieldSort entries are ignored. Each field is written
    // by its first sort alias, or by its presentation when it has none, wrapped in braces when
    // RenderingUtil deems it complex, followed by the direction string.
    var sortString = sortProperties.takeIf { it.isNotEmpty() }?.let {
      predefinedFieldSortBy.presentation + ": " + it.filterIsInstance<FieldSort<*>>().joinToString() { fs ->
        val sortAlias = fs.field.aliases.firstOrNull { it.isSort }?.alias ?: fs.field.presentation
        (if (RenderingUtil.isComplexValueName(sortAlias)) "{$sortAlias}" else sortAlias) + fs.sortDirectionString
      }
    }
    if (inputQuery.isBlank()) {
      return if (sortString != null) sortString else ""
    } else if (existingSorts.isEmpty()) {
      // Nothing to add and nothing to remove, so the original text is returned untouched.
      if (sortProperties.isEmpty()) {
        return inputQuery
      }

      val terms: MutableList<SearchParser.TermContext> = ArrayList<SearchParser.TermContext>()
      ParseTreeWalker().walk(RuleContextFilter(SearchParser.TermContext::class.java, terms, true), parseTree)
      // Compared by reference in visitTerm; only this one term node gets the trailing clause.
      val lastTerm = terms.lastOrNull()
      // append the sort clause after the last term
      val visitor: SearchRequestPrinter = object : SearchRequestPrinter() {
        override fun visitTerm(ctx: SearchParser.TermContext): String? {
          val result = super.visitTerm(ctx)
          if (ctx == lastTerm) {
            return result + " " + sortString
          }
          return result
        }
      }
      return visitor.visit(parseTree) ?: ""
    } else {
      val lastSort = existingSorts.last()
      // print the new sort clause in place of the last one and drop the others
      val visitor: SearchRequestPrinter = object : SearchRequestPrinter() {
        override fun visitSort(ctx: SearchParser.SortContext): String? {
          // Returning null for the other sort nodes leaves them out of the printed text, while the
          // last one is replaced by the new clause.
          return if (lastSort != ctx) {
            null
          } else {
            sortString
          }
        }
      }
      return visitor.visit(parseTree) ?: ""
    }
  }

  /**
   * A pair with neither ASC nor DESC keeps asc null, leaving the direction to FieldSort. Pairs
   * whose value yields no sort-capable field are skipped, so the result can be shorter than the
   * input.
   */
  protected fun getExplicitSortProperties(sortPairs: Iterable<SearchParser.SortFieldContext>, readOnly: Boolean): List<FieldSort<T>> {
    val result: MutableList<FieldSort<T>> = ArrayList<FieldSort<T>>()
    for (sortPair in sortPairs) {
      var asc: Boolean? = null
      if (sortPair.ASC() != null) {
        asc = true
      } else if (sortPair.DESC() != null) {
        asc = false
      }
      var sort: FieldSort<T>? = null
      val sortContext: SearchParser.ValueContext? = sortPair.value()
      if (sortContext != null) {
        // Only the first value group is inspected, and within it the first node whose alias is
        // marked as a sort alias supplies the field.
        val field = (sortContext.values?.values?.firstOrNull()?.firstOrNull { (it as BaseFieldNode<*>).alias.isSort } as? BaseFieldNode<*>)?.field
        if (field != null) {
          sort = FieldSort<T>(this.entityType, field, asc, readOnly)
        }
      }

      if (sort != null) {
        result.add(sort)
      }
    }
    return result
  }

  override fun collectSearchedValues(field: IField, searchedValues: MutableSet<IFieldValue<*>>) {
    val termItemContexts: MutableList<SearchParser.TermItemContext> = ArrayList<SearchParser.TermItemContext>()
    // Gathers all term items so values are collected from every clause of the query.
    ParseTreeWalker().walk(RuleContextFilter(SearchParser.TermItemContext::class.java, termItemContexts, false), parseTree)
    for (termItemContext in termItemContexts) {
      collectSearchedValuesFromTermItem(termItemContext, field, searchedValues)
    }
  }

  /**
   * Dispatches on the term item's first child. Bare values, categorized filters and entity ids are
   * handled; any other shape adds nothing.
   */
  private fun collectSearchedValuesFromTermItem(node: SearchParser.TermItemContext, field: IField, searchedValues: MutableSet<IFieldValue<*>>) {
    val n = node.children?.firstOrNull()
    if (n is SearchParser.PositiveSingleValueContext) {
      val searchContext = contextFactory.createSearchContext(context.currentUser)
      val valueFields = n.value()?.aloneValues?.filterIsInstance<IFieldValue<*>>()
        ?.filter {
          // A bare value counts only if its field maps to the requested field's uniqueId, resolved
          // in a fresh search context for the current user.
          it.aloneField?.getIdsForFieldValue(it, searchContext)?.contains(field.uniqueId) == true
        } ?: emptyList()
      searchedValues.addAll(valueFields)
    } else if (n is SearchParser.CategorizedFilterContext) {
      // The field check looks at the first attribute filter only; when it matches, every value
      // filter in the same group is scanned.
      if (n.attributeFilter().firstOrNull()?.fields?.contains(field) == true) {
        for (categoryNode in n.attributeFilter().filterIsInstance<SearchParser.ValueAttributeFilterContext>()) {
          collectSearchedValuesFromCategoryValue(categoryNode, field, searchedValues)
        }
      }
    } else if (n is SearchParser.EntityIdContext && predefinedFieldIssue == field) {
      searchedValues.add(n.entityValue)
    }
  }

  private fun collectSearchedValuesFromCategoryValue(node: SearchParser.ValueAttributeFilterContext, field: IField, searchedValues: MutableSet<IFieldValue<*>>) {
    // Negated filters name excluded values, so they are not reported as searched.
    if (node.MINUS() != null) {
      return
    }
    for (categoryField in node.fields) {
      val values = node.value().values?.get(field) as List<IFieldValue<*>>?
      if (values != null) {
        searchedValues.addAll(values)
      }
    }
  }

  override fun print(locale: Locale): String {
    // Re-renders the tree with the default printer; the locale argument is not consulted here.
    return parseTree.accept(SearchRequestPrinter()) ?: ""
  }

  override fun canBeSortedByRelevance(folder: XdIssueFolder?): Boolean {
    // Relevance sorting is possible only without OR, when the subclass reports a relevance search,
    // and when no sort is given, custom order included.
    return !hasOrExpression() && isRelevanceSearch(folder) && !hasExplicitSort(folder, true)
  }

  protected abstract fun isRelevanceSearch(folder: XdIssueFolder?): Boolean
  protected abstract fun isLooksLikeSearch(folder: XdIssueFolder?): Boolean

  override fun shouldSortByRelevance(folder: XdIssueFolder?): Boolean {
    // Either text relevance applies to a relevance search, or the query is a looks-like search;
    // explicit sorts and OR rule out both.
    return !hasExplicitSort(folder, true) && !hasOrExpression() && (isTextSortedByRelevance() && isRelevanceSearch(
      folder
    )
        || isLooksLikeSearch(folder))
  }

  protected abstract fun isTextSortedByRelevance(): Boolean
  /**
   * Checks the given saved queries, plus the current folder when it is itself a saved query, in
   * that order. Each query is reparsed for the current user. The first query with an OR or an
   * explicit sort returns false, even if a later one would qualify. Otherwise the first query with
   * a looks-like search on the field returns true.
   */
  protected fun shouldBeSortedByLooksLike(field: IField, folder: XdIssueFolder?, savedQueries: Iterable<XdIssueFolder>): Boolean {
    val allFolders: MutableList<XdIssueFolder> = ArrayList<XdIssueFolder>()
    allFolders.addAll(savedQueries)
    if (folder is XdSavedQuery) {
      allFolders.add(folder)
    }
    for (parent in allFolders) {
      if (parent is XdSavedQuery) {
        val parseResult = issueSearchParser.parse(null, parent.query, contextFactory.createSearchContext(
          context.currentUser
        ))
        if (parseResult.hasOrExpression() || parseResult.hasExplicitSort(null, true)) {
          return false
        }
        if (parseResult.getLooksLikeSearch(field).isNotEmpty()) {
          return true
        }
      }
    }
    return false
  }
}
