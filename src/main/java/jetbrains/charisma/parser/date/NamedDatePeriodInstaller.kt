package jetbrains.charisma.parser.date

import java.util.Locale
import java.util.TimeZone
import jetbrains.charisma.parser.filter.PrefixTreeInstaller
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.api.parser.IPrefixTreeInstaller
import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.search.date.NamedDatePeriodFieldValue
import jetbrains.youtrack.search.date.period.DatePeriodTreeKey
import jetbrains.youtrack.search.date.period.namedPeriodsContainer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Fills the named-period tree with the periods' names in the server language and in English, and renames them when the
 * language changes.
 */
@Component
class NamedDatePeriodInstaller(@Autowired datePeriodTreeKey: DatePeriodTreeKey) :
    PrefixTreeInstaller<String, NamedDatePeriodFieldValue>(datePeriodTreeKey), IPrefixTreeInstaller, ITranslator {

    /**
     * Each period goes in under its name from the default time zone and its English message;
     * distinct avoids a second entry when the two are the same.
     */
    override fun install() = namedPeriodsContainer.periods.forEach { period ->
        listOf(period.getName(TimeZone.getDefault()), localizer.getMsgInLocale(period.localizationId, ILocalizer.DEFAULT_LOCALE)).distinct()
            .forEach { add(treeKey, it, NamedDatePeriodFieldValue(period)) }
    }

    /** The old language's names go; the English ones are put back beside the new language's. */
    override fun toLocale(fromLocale: Locale, toLocale: Locale) {
        // Removal keeps only this period's value, so other values under the same word stay in the
        // tree.
        namedPeriodsContainer.periods.forEach { period ->
            listOf(fromLocale, ILocalizer.DEFAULT_LOCALE)
                .map { localizer.getMsgInLocale(period.localizationId, it) }
                .distinct()
                .forEach { name -> remove(treeKey, name) { value: NamedDatePeriodFieldValue -> value.fieldValue == period } }
        }
        // install adds the English names back, so the English removal above is undone.
        install()
    }
}
