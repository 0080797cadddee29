package jetbrains.youtrack.search.parser

import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.api.parser.LocalContext
import jetbrains.youtrack.api.parser.Suggestable
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.search.RenderingUtil

/**
 * Turns a prefix-tree value into the completion for one place in a query: a name the grammar
 * cannot read bare is put in braces (a field name may have several words), a field name is
 * followed by ": ", and an alone value typed as text gets its "#".
 */
class SuggestProcessor private constructor(private val prefix: String,
                                           private val suffix: String,
                                           private val needsBraces: (String) -> Boolean) {

    fun getSuggestion(context: LocalContext, value: Suggestable, matching: String, completionStart: Int, completionEnd: Int): Suggestion? {
        // Null when the value offers nothing for this matching text; no processing happens then.
        val suggestion = value.getSuggestion(context, matching, completionStart, completionEnd) ?: return null
        val option = suggestion.option
        val braces = needsBraces(option)
        // The matched range moves right by the prefix and the opening brace. For example,
        // TEXT_ALONE_VALUE_PROCESSOR with "my value" gives "#{my value}", and the range moves by
        // 2.
        val shift = prefix.length + if (braces) 1 else 0
        suggestion.option = prefix + if (braces) "{$option}" else option
        suggestion.matchingStart += shift
        suggestion.matchingEnd += shift
        suggestion.suffix = suffix
        return suggestion
    }

    companion object {
        private val complexValue = { name: String -> RenderingUtil.isComplexValueName(name) }

        @JvmField
        val VALUE_PROCESSOR = SuggestProcessor("", " ", complexValue)
        /**
         * The same instance as VALUE_PROCESSOR: an alone value completes like any value, without
         * "#".
         */
        @JvmField
        val ALONE_VALUE_PROCESSOR = VALUE_PROCESSOR
        @JvmField
        val TEXT_ALONE_VALUE_PROCESSOR = SuggestProcessor("#", " ", complexValue)
        @JvmField
        val CATEGORY_PROCESSOR = SuggestProcessor("", ": ", ::isComplexFieldAlias)
    }
}

/** Whether a field name must be put in braces to be read back: a word of it is not a bare word, or it holds "and" or "or". */
fun isComplexFieldAlias(name: String): Boolean =
    LiteralUtils.containsAndOr(name) || name.trim().split(Regex("\\s+")).any { RenderingUtil.isComplexFieldName(it) }

/** The field name as it is read back: in braces when it needs them. */
fun wrapFieldAlias(name: String?): String? = if (name != null && isComplexFieldAlias(name)) "{$name}" else name
