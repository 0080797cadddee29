/*
 * Models date search values as time intervals in epoch milliseconds. DatePeriod supplies matching
 * by range. AbstractDatePeriod ties the zone and the reference time to the logged-in user.
 * RangeDatePeriod joins two periods and names itself in ISO form. DateFieldService is the contract
 * that parser code reaches through getDateFieldService.
 */
package jetbrains.charisma.parser.date

import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.getLoggedInUser
import jetbrains.youtrack.persistent.timezone
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat
import java.util.TimeZone

/** A time interval used as a date field value. */
interface DatePeriod {
    /**
     * matches treats from and to as inclusive, and a null date never matches.
     */
    val from: Long
    val to: Long
    val description: String?
    val referenceDate: DateTime
    fun getName(timeZone: TimeZone): String?
    fun matches(date: Long?): Boolean = date != null && date in from..to
}

abstract class AbstractDatePeriod : DatePeriod {
    /**
     * Each read asks for the logged-in user's zone, so referenceDate follows whoever is
     * evaluating.
     */
    open val currentTimeZone: DateTimeZone get() = getLoggedInUser().timezone()
    override val description: String? get() = null
    override val referenceDate: DateTime get() = DateTime(currentTimeZone)
}

class RangeDatePeriod(override val from: Long, override val to: Long) : AbstractDatePeriod() {
    /**
     * Spans from the left period's start to the right one's end. Example: left 100..199 and right
     * 300..399 give 100..399.
     */
    constructor(left: DatePeriod, right: DatePeriod) : this(left.from, right.to)

    override fun getName(timeZone: TimeZone): String {
        // Both ends are printed to the minute in the given zone and joined by " .. ".
        val format = ISODateTimeFormat.dateHourMinute().withZone(DateTimeZone.forTimeZone(timeZone))
        return format.print(from) + " .. " + format.print(to)
    }
}

interface DateFieldService {
    fun getDateRangeComparator(): Comparator<IFieldValue<*>>
    fun getLocalizedFormatPresentation(format: String): String
    fun isDatePeriodFieldValue(value: IFieldValue<*>): Boolean
    /**
     * Null when the two values cannot form a range.
     */
    fun createRangeDatePeriod(left: IFieldValue<*>, right: IFieldValue<*>): DatePeriod?
}
