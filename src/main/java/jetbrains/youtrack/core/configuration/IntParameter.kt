package jetbrains.youtrack.core.configuration

/** An integer setting of the server, read from the JVM system properties. */
class IntParameter(private val name: String, private val default: Int) {
    /**
     * Read on every access, so a changed property is seen. An unset or non-integer property gives
     * the default.
     */
    val value: Int
        get() = Integer.getInteger(name, default)

    companion object {
        fun fromConfig(name: String, default: Int) = IntParameter(name, default)
    }
}
