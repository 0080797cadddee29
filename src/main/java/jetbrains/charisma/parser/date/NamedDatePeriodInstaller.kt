package jetbrains.charisma.parser.date

import java.util.Locale
import java.util.TimeZone
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.search.date.NamedDatePeriodFieldValue
import jetbrains.youtrack.search.date.period.DatePeriodTreeKey
import jetbrains.youtrack.search.date.period.namedPeriodsContainer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/** Fills the named-period tree with the periods' names in the server language, and renames them when it changes. */
@Component
class NamedDatePeriodInstaller(@Autowired datePeriodTreeKey: DatePeriodTreeKey) :
    PrefixTreeInstaller<String, NamedDatePeriodFieldValue>(datePeriodTreeKey), IPrefixTreeInstaller, ITranslator {

    override fun install() = namedPeriodsContainer.periods.forEach { add(treeKey, it.getName(TimeZone.getDefault()), NamedDatePeriodFieldValue(it)) }

    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        namedPeriodsContainer.periods.forEach { period ->
            remove(treeKey, localizer.getMsgInLocale(period.localizationId, fromLocale)) { value: NamedDatePeriodFieldValue -> value.fieldValue == period }
        }
        install()
    }
}
