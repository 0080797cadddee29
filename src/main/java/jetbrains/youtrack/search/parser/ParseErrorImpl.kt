package jetbrains.youtrack.search.parser

import jetbrains.youtrack.api.parser.ParseError

/**
 * A parse error with a ready text; subclasses that build their text late override getMessage.
 */
open class ParseErrorImpl(private val message: String) : ParseError {
    /**
     * Returns the text given at construction.
     */
    override fun getMessage(): String = message
}
