/*
 * Registers two date prefix trees as a Spring service. The first is a read-only tree keyed by
 * dateTimeTreeKey that matches dates through LocalizedDatePrefixIterable. The second is a writable
 * tree keyed by datePeriodTreeKey, built by the shared factory and ordered by a comparator over
 * NamedDatePeriodFieldValue. Both keys are injected and must be set before addPrefixTreeTo runs.
 */
package jetbrains.youtrack.search.date

import jetbrains.charisma.keyword.prefixIterableFactory
import jetbrains.youtrack.api.parser.IPrefixTreeCreator
import jetbrains.youtrack.api.parser.IPrefixTrees
import jetbrains.youtrack.parser.api.TreeKeyLocation
import jetbrains.youtrack.search.date.period.DatePeriodTreeKey
import jetbrains.youtrack.search.date.period.DateTimeTreeKey

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class DatePrefixTreeCreator : IPrefixTreeCreator {
    @Autowired
    lateinit var dateTimeTreeKey: DateTimeTreeKey

    @Autowired
    lateinit var datePeriodTreeKey: DatePeriodTreeKey

    override fun getOrdinal() = 40

    override fun addPrefixTreeTo(trees: IPrefixTrees) {
        trees.putReadOnlyTree(
            dateTimeTreeKey,
            LocalizedDatePrefixIterable(),
            TreeKeyLocation.PRIMARY,
            TreeKeyLocation.PRIMARY,
            null)

        trees.putTree(
            datePeriodTreeKey,
            prefixIterableFactory.createPrefixTree(),
            TreeKeyLocation.PRIMARY,
            TreeKeyLocation.PRIMARY,
            createDatePeriodComparator())
    }

    /**
     * The same object, or two named periods with the same fieldValue, compare as 0; every other
     * pair, including mixed types, also ties at 0.
     */
    private fun createDatePeriodComparator(): Comparator<Any> =
        Comparator<Any> { a, b ->
            when {
                a === b -> 0

                a is NamedDatePeriodFieldValue && b is NamedDatePeriodFieldValue ->
                    a.fieldValue.compareTo(b.fieldValue)

                else -> 0
            }
        }
}
