// Stand-in for the MPS dates runtime (not the real one): only what this module calls, written from its callers.
package jetbrains.mps.baseLanguage.dates.runtime

import org.joda.time.DateTime

object DateTimeOperations {
    /** Epoch millis of [dateTime], null for null. */
    @JvmStatic
    fun convert(dateTime: DateTime?): Long? = dateTime?.millis
}
