package jetbrains.youtrack.search.keyword

import jetbrains.charisma.keyword.predefinedFieldSortBy
import jetbrains.youtrack.api.parser.LiteralUtils
import jetbrains.youtrack.spring.runtime.ServiceLocator

object LocalizedKeywordProvider {
    fun getLocalizedKeywords(): Map<String, Int> {
        // Without a "localizer" bean the map is empty, so no keyword gets a localized code.
        val localizer = ServiceLocator.getOptionalBean("localizer")
        return if (localizer != null) {
            // Both the current-locale and default-locale spelling of each operator map to the same
            // code, so either one typed in a query resolves alike.
            val result = hashMapOf(
                    LiteralUtils.and.lowercase() to 18,
                    LiteralUtils.andInDefaultLocale.lowercase() to 18,
                    LiteralUtils.or.lowercase() to 17,
                    LiteralUtils.orInDefaultLocale.lowercase() to 17,
                    LiteralUtils.asc.lowercase() to 15,
                    LiteralUtils.ascInDefaultLocale.lowercase() to 15,
                    LiteralUtils.desc.lowercase() to 16,
                    LiteralUtils.descInDefaultLocale.lowercase() to 16)
            // Every sort-by alias maps to code 14; a later put overwrites any earlier key with the
            // same lowercase text.
            for (alias in predefinedFieldSortBy.aliases) {
                result.put(alias.alias.lowercase(), 14)
            }
            result
        } else {
            mapOf()
        }
    }
}
