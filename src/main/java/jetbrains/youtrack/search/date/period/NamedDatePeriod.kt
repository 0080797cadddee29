package jetbrains.youtrack.search.date.period

import java.util.TimeZone

import jetbrains.charisma.parser.date.AbstractDatePeriod
import jetbrains.youtrack.api.dates.dateFormats
import jetbrains.youtrack.api.timeTracking.TimeTrackingProvider
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.timezone
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * A null timestamp prints the epoch in UTC; otherwise the time is shown in the logged-in user's
 * zone.
 */
fun printHumanDate(timestamp: Long?): String {
    return dateFormats.humanDate.withLocale(localizer.locale).print(timestamp?.let { DateTime(it, loggedInUser.timezone()) } ?: DateTime(0L, DateTimeZone.UTC))
}

/**
 * A period named by a localized keyword (Today, Last week...), evaluated at use time in the
 * current user's time zone. The periods are beans of DatePeriodsConfiguration; ordinal orders them.
 */
abstract class NamedDatePeriod(val localizationId: String, val ordinal: Int) : AbstractDatePeriod(), Comparable<NamedDatePeriod> {
    open val shouldSuggest: Boolean
        get() = true

    protected val now: DateTime
        get() = DateTime.now(currentTimeZone)

    /**
     * The keyword is the same for every zone: it is the name in the server locale.
     */
    override fun getName(timeZone: TimeZone): String = localizer.localizedMsgInServerLocale(localizationId)

    override fun compareTo(other: NamedDatePeriod) = ordinal - other.ordinal

    protected fun describe(key: String) = localizer.localizedMsg(key, printHumanDate(from), printHumanDate(to))
}

/**
 * One calendar day from 00:00:00.000 to 23:59:59.999; a negative daysAgo lies ahead.
 */
open class DayPeriod(localizationId: String, ordinal: Int, private val daysAgo: Int) : NamedDatePeriod(localizationId, ordinal) {
    protected open val day: DateTime
        get() = now.minusDays(daysAgo)

    override val from: Long
        get() = day.withTimeAtStartOfDay().millis

    override val to: Long
        get() = day.millisOfDay().withMaximumValue().millis

    override val referenceDate: DateTime
        get() = day

    override val description: String
        get() = localizer.localizedMsg("NamedDatePeriod.{0}_from_00_00_to_23_59", printHumanDate(from))
}

/**
 * The latest day with this ISO day of week (1 = Monday .. 7 = Sunday) that is not after today.
 */
class DayOfWeekPeriod(localizationId: String, ordinal: Int, private val dayOfWeek: Int) : DayPeriod(localizationId, ordinal, 0) {
    override val day: DateTime
        get() {
            val today = now
            val day = today.withDayOfWeek(dayOfWeek)
            return if (day.isAfter(today)) day.minusWeeks(1) else day
        }
}

class LastWorkingDayPeriod(ordinal: Int) : DayPeriod("youtrack.dateperiod.last_working_day", ordinal, 1) {
    override val day: DateTime
        get() = (ServiceLocator.getBean("timeTrackingProvider") as TimeTrackingProvider).getLastWorkingDay()
}

/**
 * A Monday-to-Sunday week; a negative weeksAgo lies ahead.
 */
class WeekPeriod(localizationId: String, ordinal: Int, private val weeksAgo: Int) : NamedDatePeriod(localizationId, ordinal) {
    override val from: Long
        get() = referenceDate.millis

    override val to: Long
        get() = now.minusWeeks(weeksAgo).withDayOfWeek(7).millisOfDay().withMaximumValue().millis

    override val referenceDate: DateTime
        get() = now.minusWeeks(weeksAgo).withDayOfWeek(1).withTimeAtStartOfDay()

    override val description: String
        get() = describe("NamedDatePeriod.Period_from_{0}_to_{1}_for_week_period")
}

/**
 * A calendar year; a negative yearsAgo lies ahead.
 */
class YearPeriod(localizationId: String, ordinal: Int, private val yearsAgo: Int) : NamedDatePeriod(localizationId, ordinal) {
    override val from: Long
        get() = referenceDate.millis

    override val to: Long
        get() = now.minusYears(yearsAgo).dayOfYear().withMaximumValue().millisOfDay().withMaximumValue().millis

    override val referenceDate: DateTime
        get() = now.minusYears(yearsAgo).withDayOfYear(1).withTimeAtStartOfDay()

    override val description: String
        get() = describe("NamedDatePeriod.Period_from_{0}_to_{1}_for_year_period")
}
