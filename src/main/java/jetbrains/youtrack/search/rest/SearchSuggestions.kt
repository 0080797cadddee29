/*
 * Answers search-assist requests for issue or article queries: from a query, caret and folders it
 * parses the query once and exposes suggestions, style ranges, a syntax tree and the effective
 * sort order. updateFrom copies input from an incoming instance, picks entity type and parser,
 * resolves folders, parses, may rewrite the query to apply requested sort properties, then derives
 * flags and caret. Each read-only delegate reads state that updateFrom sets, so updateFrom must
 * run first. Sort properties are cached in _sortProperties, which every calculateSortProperties
 * call overwrites.
 */
package jetbrains.youtrack.search.rest

import jetbrains.charisma.parser.search.FieldSort
import jetbrains.charisma.persistent.IssueFolder
import jetbrains.charisma.persistent.articleSearchParser
import jetbrains.charisma.persistent.issueSearchParser
import jetbrains.charisma.persistent.issueFolders.SavedQuery
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.api.parser.Parser
import jetbrains.youtrack.api.rest.Suggestion
import jetbrains.youtrack.context.contextFactory
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.search.parser.AbstractParseResult
import jetbrains.youtrack.search.parser.CustomOrderSort
import kotlinx.dnq.XdEntityType

open class SearchSuggestions : DelegateProvider<SearchSuggestions>() {
  override fun getId(): String {
    return "suggestions"
  }

  /**
   * Set only by updateFrom; reading entityType, parser or parseResult before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var entityType: XdEntityType<*>
  lateinit var parser: Parser<*>
  private lateinit var parseResult: jetbrains.youtrack.search.parser.AbstractParseResult<*>

  var type: String? by string()
  var query: String? by string()
  var caret: Int by integer()
  /**
   * Parser suggestions, capped at MAX_SUGGESTIONS, come first; union then appends the user's
   * recent queries, keeping order and dropping duplicates.
   */
  open val suggestions: List<Suggestion>? by readOnlyDelegate {
    parser
        .suggest(folders?.map { it.xdEntity }, query, contextFactory.createSearchContext(loggedInUser), caret, SearchAssistResource.MAX_SUGGESTIONS)
        .union(recentSearchesContainer.suggestRecentQueries(loggedInUser, entityType, query ?: "", caret))
        .map { Suggestion(it) }
  }
  open val styleRanges: List<SearchStyleRange>? by readOnlyDelegate { parseResult.styleRanges.map { SearchStyleRange(it) } }
  /**
   * A null or blank query yields no tree.
   */
  open val ast: SearchAst? by readOnlyDelegate {
    if (query.isNullOrBlank()) null else SearchTreeVisitor(entityType).visitSearchRequest(parseResult.parseTree)
  }
  /**
   * Returns the cached list when present; otherwise computes it, and singleOrNull passes no folder
   * when there are zero or several folders.
   */
  open val sortProperties: List<SortProperty>? by readOnlyDelegate {
    _sortProperties ?: calculateSortProperties(parseResult, folders?.singleOrNull())
  }

  var canSortByRelevance: Boolean by boolean()
  var ignoreUnresolvedSetting: Boolean by boolean()
  @Deprecated("use folders instead")
  var folder: IssueFolder? by nullableDelegate<IssueFolder>()
  var folders: List<IssueFolder>? by nullableDelegate<List<IssueFolder>>()

  fun updateFrom(that: SearchSuggestions) {
    // Articles are chosen only when type is provided and equals the article entity type; anything
    // else, including no type, means issues.
    if (that.provides(SearchSuggestions::type) && that.type == XdArticle.entityType) {
      this.entityType = XdArticle
      this.parser = articleSearchParser
    } else {
      this.entityType = XdIssue
      this.parser = issueSearchParser
    }
    // The folders list wins when provided; otherwise the single folder becomes a one-element list,
    // and with neither, folders stays null.
    this.folders = if (that.provides(SearchSuggestions::folders)) that.folders?.map { it.find() } else that.folder?.find()?.let { listOf(it) }
    val folders = this.folders?.map {it.xdEntity} ?: emptyList()
    // A null query becomes empty, so the caret default below is 0; for "abc" it would be 3.
    this.query = that.query ?: ""
    this.parseResult = this.parser.parse(folders, this.query, contextFactory.createSearchContext(loggedInUser), false) as AbstractParseResult<*>
    // updateSortProperties may rewrite the query and re-parse, so the flags below read the updated
    // parse result.
    if (that.provides(SearchSuggestions::sortProperties)) {
      updateSortProperties(that.sortProperties!!, folders)
    }
    this.ignoreUnresolvedSetting = this.parseResult.shouldIgnoreUnresolvedSetting()
    this.canSortByRelevance = this.parseResult.canBeSortedByRelevance(folders.singleOrNull())
    this.caret = if (that.provides(SearchSuggestions::caret)) that.caret else query!!.length
  }

  private fun updateSortProperties(newSortProperties: List<SortProperty>,  folders: List<XdIssueFolder>) {
    val folder = this.folders?.singleOrNull()
    // The query is rewritten only when the requested sort differs in fields, directions or order
    // from what the current query produces.
    if (sortPropertiesAreUpdatedOrReordered(calculateSortProperties(parseResult, folder), newSortProperties)) {
      // Only field sorts are written back; relevance and custom-order entries are dropped, and asc
      // is null when not provided.
      query = parseResult.setSortProperties(newSortProperties.mapNotNull {
        when (it) {
          is FieldSortProperty -> FieldSort(entityType, it.sortField!!.find().baseField, if (it.provides(FieldSortProperty::asc)) it.asc else null)
          else -> null
        }
      })
      updateParseResult(folders)
    }
  }

  /**
   * The result of calculateSortProperties is discarded; the call only refreshes the
   * _sortProperties cache for the new parse.
   */
  private fun updateParseResult(folders: List<XdIssueFolder>) {
    parseResult = parser.parse(folders, query, contextFactory.createSearchContext(loggedInUser), false) as AbstractParseResult<*>
    val folder = this.folders?.singleOrNull()
    calculateSortProperties(parseResult, folder)
  }

  /**
   * toMap keeps the last direction when a field id appears twice.
   */
  private fun getSortPropertiesIds(currentProperties: List<SortProperty>) =
    currentProperties.mapNotNull {
      when (it) {
        is FieldSortProperty -> {
          val sortField = it.sortField!!
          sortField.id to (if (it.provides(FieldSortProperty::asc)) it.asc else null)
        }
        else -> null
      }
    }.toMap()

  /**
   * Reports a change unless both the id-to-direction maps and the ordered getId lists match; the
   * same fields in swapped order give equal maps but different lists, so it returns true.
   */
  private fun sortPropertiesAreUpdatedOrReordered(current: List<SortProperty>, that: List<SortProperty>) =
    !(getSortPropertiesIds(current) == getSortPropertiesIds(that) && current.map { it.getId() } == that.map { it.getId() })

  private fun calculateSortProperties(parseResult: AbstractParseResult<*>, folder: IssueFolder?): List<SortProperty> {
    _sortProperties =
        if (parseResult.shouldSortByRelevance(folder?.xdEntity)) {
          listOf(RelevanceSortProperty())
        } else {
          val properties = parseResult.getSortProperties(folder?.xdEntity).mapNotNull {
            when (it) {
              is FieldSort -> FieldSortProperty(it.field).apply {
                // Direction: explicit in the query, else the field filter's default, else
                // ascending.
                asc = it.sortDirection ?: (it.field.getFilter(entityType)?.isDefaultAscSorting() ?: true)
                readOnly = it.isReadOnly
              }
              is CustomOrderSort -> it.folder?.let { folder -> CustomOrderSortProperty(folder) }
              else -> null
            }
          }
          // a query matching a hidden saved search puts that search's custom order first
          val hiddenFolder = if (folder == null) getIssueFolder(query ?: "") else null
          // The hidden saved search is only looked up when no single folder was given, and only a
          // non-null custom order is prepended.
          if (hiddenFolder != null && (hiddenFolder as SavedQuery).xdEntity.customOrder != null) {
            val customOrderSortProperty = CustomOrderSortProperty(hiddenFolder.xdEntity)
            listOf(customOrderSortProperty).plus(properties)
          } else {
            properties
          }
        }
    // _sortProperties was just assigned a non-null list, so that list is returned.
    return _sortProperties ?: emptyList()
  }

  private var _sortProperties: List<SortProperty>? = null

  private fun getIssueFolder(query: String): IssueFolder? {
    // A blank or whitespace-only query finds nothing; the trimmed query is used for the lookup.
    return if (!query.trim().isBlank()) {
      XdSavedQuery.findHidden(query.trim(), false)?.let { XodusDatabase.wrap(SavedQuery::class.java, it.entity) }
    } else {
      null
    }
  }

  override fun isAccessible(): Boolean {
    return true
  }
}
