package jetbrains.youtrack.core.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.spring.runtime.ServiceLocator
import mu.KLogging
import org.springframework.stereotype.Component

fun getLocalizer(): ILocalizer = localizer

/**
 * [ILocalizer] over the `messages` resource bundles; a key missing in a locale falls back to
 * English. The server locale is set when the application locale changes (the [ITranslator] beans
 * are told then); a thread may set its own.
 */
@Component("localizer")
class Localizer : ILocalizer {
    private val threadLocale = ThreadLocal<Locale?>()

    @Volatile
    override var serverLocale: Locale = ILocalizer.DEFAULT_LOCALE
        set(value) {
            // Translators are told only on an actual change, and they get both the old and the new
            // locale.
            val old = field
            field = value
            if (old != value) {
                ServiceLocator.applicationContext.getBeansOfType(ITranslator::class.java).values.forEach { it.toLocale(old, value) }
            }
        }

    override var locale: Locale
        get() = threadLocale.get() ?: serverLocale
        set(value) = threadLocale.set(value)

    override fun getMsgInLocale(key: String, locale: Locale, vararg args: Any?): String {
        val pattern = try {
            ResourceBundle.getBundle(BUNDLE, locale, control).getString(key)
        } catch (e: MissingResourceException) {
            logger.warn { "No message for key $key in $locale" }
            // A key missing from the bundle chain yields the key itself, after a warning.
            return key
        }
        // Without args the pattern is returned as is, so quotes and braces stay literal. With
        // args, MessageFormat rules apply: "{0} items" with 1234 in English gives "1,234 items".
        return if (args.isEmpty()) pattern else MessageFormat(pattern, locale).format(args)
    }

    companion object : KLogging() {
        const val BUNDLE = "messages"
        /**
         * No fallback to the JVM default locale. A locale without its own bundle uses the base
         * messages bundle, never one picked by the machine's locale.
         */
        private val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)
    }
}
