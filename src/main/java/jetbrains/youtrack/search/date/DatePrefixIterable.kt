/*
 * Matches typed text against a fixed date and time pattern, one character at a time, and yields
 * values once a path reaches a complete unit. initialize builds a chain of digit and separator
 * nodes and stores three entry points in roots. Each prefix iterator gives every root its own
 * DateLiteral and advances all live paths together in move. A path is dropped as soon as its node
 * rejects a character. Subclasses turn a literal into values by overriding getValue or
 * getDescendantValues, and can pass their own unit names through the initialize overload.
 */
package jetbrains.youtrack.search.date

import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.IPredicate
import jetbrains.youtrack.parser.api.PrefixIterable
import jetbrains.youtrack.parser.api.PrefixIterator
import jetbrains.youtrack.parser.api.filterWith

abstract class DatePrefixIterable<T : Any> : PrefixIterable<T> {
    /**
     * Always zero, since paths come from the node chain in roots and not from stored entries.
     */
    override val nodesCount =
        0

    override fun prefixIterator(): PrefixIterator<T> =
        DatePrefixIterator()

    private inner class DatePrefixIterator : PrefixIterator<T> {
        // One slot per root, each with its own DateLiteral, so the year, month and hour paths keep
        // separate state; a slot is set to null once its path fails.
        private val dates: Array<DateLiteral?> =
            Array(roots.size) { index ->
                DateLiteral(roots[index])
            }

        // Only paths whose current node reports the literal as final contribute; their sequences
        // are joined in root order and each is filtered by the predicate.
        override fun getValues(predicate: IPredicate?) =
            dates.fold(emptySequence<T>()) { r, date ->
                if (date != null && date.node.isFinal(date))
                    r + getValues(date).filterWith(predicate)
                else
                    r
            }

        // Unlike getValues, every live path contributes, whether or not its node is final.
        override fun getDescendantValues(predicate: IPredicate?) =
            dates.fold(emptySequence<T>()) { r, date ->
                when {
                    date != null ->
                        r + getDescendantValues(date).filterWith(predicate)
                    else ->
                        r
                }
            }

        override fun move(step: CharIterable): Boolean {
            for (c in step) {
                // The check runs before each character, so an empty step returns true and leaves
                // every path as it was.
                if (!pathExists())
                    return false

                step(c)
            }

            return true
        }

        private fun pathExists() =
            dates.any { it != null }

        // Each live DateLiteral is advanced in place; a null result from the node clears the slot,
        // so later characters skip it.
        private fun step(c: Char) {
            for (i in dates.indices) {
                val date = dates[i]
                if (date != null) {
                    val node = date.node.step(c, date)
                    if (node != null)
                        date.node = node
                    else
                        dates[i] = null
                }
            }
        }
    }

    /**
     * Throws unless a subclass overrides it, because getValues calls it for every final path.
     */
    open fun getValue(data: DateLiteral): T =
        throw UnsupportedOperationException("getValue() or getValues() should be overriden")

    fun getValues(data: DateLiteral): Sequence<T> =
        sequenceOf(getValue(data))

    /**
     * Yields nothing unless a subclass overrides it.
     */
    open fun getDescendantValues(data: DateLiteral): Sequence<T> =
        emptySequence()

    /**
     * Assigned by initialize during construction; reading it before that throws.
     */
    private lateinit var roots: Array<DateNode>

    init {
        initialize()
    }

    /**
     * Passes the create functions as unit names and 'T' as defaultTime; a subclass can override
     * this to supply other values.
     */
    protected open fun initialize() =
        initialize(::createYear,
            ::createMonth,
            ::createDay,
            ::createTime,
            'T',
            ::createHour,
            ::createMinute,
            ::createSecond)

    /**
     * The unit name functions are called each time a format lambda runs, not once here, so the
     * formats pick up later changes in those names.
     */
    protected fun initialize(year: () -> String,
                             month: () -> String,
                             day: () -> String,
                             time: () -> String,
                             defaultTime: Char,
                             hour: () -> String,
                             minute: () -> String,
                             second: () -> String) {
        // Suggestion formats use pattern letters with the time separator quoted as a literal,
        // while presentation formats join the unit names; every one of these lambdas ignores its
        // DateLiteral.
        val secondSuggestionFormat: (DateLiteral) -> String = { _ -> "yyyy-MM-dd'${time()}'HH:mm:ss" }
        val secondFormatPresentation: (DateLiteral) -> String =
            { _ -> "${year()}-${month()}-${day()}${time()}${hour()}:${minute()}:${second()}" }
        val minuteSuggestionFormat: (DateLiteral) -> String = { _ -> "yyyy-MM-dd'${time()}'HH:mm" }
        val minuteFormatPresentation: (DateLiteral) -> String =
            { _ -> "${year()}-${month()}-${day()}${time()}${hour()}:${minute()}" }
        val daySuggestionFormat: (DateLiteral) -> String = { _ -> "yyyy-MM-dd" }
        val dayFormatPresentation: (DateLiteral) -> String = { _ -> "${year()}-${month()}-${day()}" }
        // Year digits suggest yyyy-MM and month digits yyyy-MM-dd, so those nodes offer one unit
        // more than they cover.
        val monthSuggestionFormat: (DateLiteral) -> String = { _ -> "yyyy-MM-dd" }
        val monthFormatPresentation: (DateLiteral) -> String = { _ -> "${year()}-${month()}-${day()}" }
        val yearSuggestionFormat: (DateLiteral) -> String = { _ -> "yyyy-MM" }
        val yearFormatPresentation: (DateLiteral) -> String = { _ -> "${year()}-${month()}" }

        // The node chain is built backwards, from the last seconds digit to the first year digit
        val e = End(secondSuggestionFormat, secondFormatPresentation)
        val s1 = Digit(e, 13, 0, 9, null, secondSuggestionFormat, secondFormatPresentation)
        // The first seconds digit is limited to 0..5 and the second to 0..9, so seconds run from
        // 00 to 59; minutes use the same ranges.
        val s0 = Digit(s1, 12, 0, 5, null, secondSuggestionFormat, secondFormatPresentation)
        val c1 = Separator(s0, { ":" }, null, true, secondSuggestionFormat, secondFormatPresentation, true)
        val min1 = Digit(c1, 11, 0, 9, null, minuteSuggestionFormat, minuteFormatPresentation)
        val min0 = Digit(min1, 10, 0, 5, null, minuteSuggestionFormat, minuteFormatPresentation)
        val c0 = Separator(min0, { ":" }, null, false, minuteSuggestionFormat, minuteFormatPresentation, true)
        // h0 lets the first digit be 0..2 and h1 lets the second be 0..9, so 24 to 29 pass the
        // ranges and are rejected only by this check.
        val h1 = Digit(c0, 9, 0, 9, { it.hour in 0 until 24 }, minuteSuggestionFormat, minuteFormatPresentation)
        val h0 = Digit(h1, 8, 0, 2, null, minuteSuggestionFormat, minuteFormatPresentation)
        val t = Separator(h0, { time() }, defaultTime, true, minuteSuggestionFormat, minuteFormatPresentation, true)
        // Day must be between 1 and daysInMonth, so 2023-02-30 is rejected after its last digit.
        val day1 = Digit(t, 7, 0, 9, { 1 <= it.day && it.day <= it.daysInMonth },
            daySuggestionFormat, dayFormatPresentation)
        // The first day digit is limited to 0..3; day1 then adds the lower bound of 1, so 00 fails
        // only after its second digit.
        val day0 = Digit(day1, 6, 0, 3, { it.day <= it.daysInMonth }, daySuggestionFormat, dayFormatPresentation)
        // This dash needs a year other than UNDEFINED_DATE_VALUE, so a path that never set the
        // year cannot go on to the day.
        val d1 = Separator(day0, { "-" }, null, { it.year != UNDEFINED_DATE_VALUE }, daySuggestionFormat, dayFormatPresentation, false)
        // The first month digit is 0 or 1 and the second 0..9; this check then rejects 00 and 13
        // to 19.
        val m1 = Digit(d1, 5, 0, 9, { it.month in 1 until 13 }, monthSuggestionFormat, monthFormatPresentation)
        val m0 = Digit(m1, 4, 0, 1, null, monthSuggestionFormat, monthFormatPresentation)
        val d0 = Separator(m0, { "-" }, null, false, yearSuggestionFormat, yearFormatPresentation, false)
        val y3 = Digit(d0, 3, 0, 9, null, yearSuggestionFormat, yearFormatPresentation)
        val y2 = Digit(y3, 2, 0, 9, null, yearSuggestionFormat, yearFormatPresentation)
        val y1 = Digit(y2, 1, 0, 9, null, yearSuggestionFormat, yearFormatPresentation)
        // All four year digits accept 0..9, so any four-digit year is accepted.
        val y0 = Digit(y1, 0, 0, 9, null, yearSuggestionFormat, yearFormatPresentation)

        // Input may start with a year, with a month or with an hour
        roots = arrayOf<DateNode>(y0, m0, h0)
    }
}
