/*
 * Gives the start and end, in milliseconds, of one whole calendar month counted from now.
 */
package jetbrains.youtrack.search.date.period

import org.joda.time.DateTime

/**
 * A calendar month; a negative monthsAgo lies ahead.
 */
open class MonthPeriod(localizationId: String, ordinal: Int, private val monthsAgo: Int) : NamedDatePeriod(localizationId, ordinal) {
    override val from: Long
        get() = referenceDate.millis

    /**
     * Last day of that month at 23:59:59.999; from 31 March with monthsAgo 1 this is 29 February
     * in a leap year.
     */
    override val to: Long
        get() = now.minusMonths(monthsAgo).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().millis

    override val referenceDate: DateTime
        get() = now.minusMonths(monthsAgo).withDayOfMonth(1).withTimeAtStartOfDay()

    override val description: String
        get() = describe("NamedDatePeriod.Period_from_{0}_to_{1}_for_month_period")
}
