/*
 * Holds a date filter value with an optional range end, compared and hashed with that end added to
 * the base fields.
 */
package jetbrains.youtrack.search.date

import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.user.XdUser

class DateRangeFieldValue(val start: Long, value: String, private val rangeEnd: String?, description: String) :
    EntityFieldValue<String>(value, value, description, 0) {

    override val rangeEndName: String?
        get() = rangeEnd

    override fun getDisplayName(filterGroup: IField?, user: XdUser): String? {
        // For example, name 2023-01 with rangeEnd 2023-03 gives "2023-01 .. 2023-03", and with no
        // rangeEnd a null name shows as empty.
        return if (rangeEnd == null) (name ?: "") else "$name .. $rangeEnd"
    }

    /**
     * Equality adds rangeEnd to the base comparison, and so does hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // The exact same class is required, so a subclass instance never equals this one.
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }

        val dateRangeFieldValue = other as DateRangeFieldValue
        return rangeEnd == dateRangeFieldValue.rangeEnd
    }

    override fun isAccessible(context: IContext, user: XdUser): Boolean {
        return true
    }

    override fun hashCode(): Int {
        // A null rangeEnd hashes to 0, so two values with null ends still hash alike.
        return 31 * super.hashCode() + rangeEnd.hashCode()
    }


}
