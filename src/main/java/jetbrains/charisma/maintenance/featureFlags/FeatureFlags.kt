package jetbrains.charisma.maintenance.featureFlags

/** A switch for a feature; starts as the JVM system property [name] says. */
class FeatureFlag(val name: String) {
    /**
     * Volatile, so a change made on one thread is seen by searches on others without a lock. The
     * start value is true only if the property is set to "true", in any case.
     */
    @Volatile
    var isEnabled: Boolean = java.lang.Boolean.getBoolean(name)
}

/** Allows a linked-issues filter inside another one. */
val allowNestedLinkFiltersFeatureFlag = FeatureFlag("youtrack.search.allowNestedLinkFilters")
