package jetbrains.youtrack.search.keyword

import jetbrains.charisma.parser.filter.EntityFieldValue

/**
 * A word or phrase given to a text field (summary: "x"); TextSearchAnalyzer collects its text as
 * query words.
 */
class TextSearchValue(text: String) : EntityFieldValue<String>(text, text, null, 0)
