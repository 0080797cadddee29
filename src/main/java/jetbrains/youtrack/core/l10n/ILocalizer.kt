package jetbrains.youtrack.core.l10n

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

/** Messages of the server's bundles by key, formatted with their arguments. */
interface ILocalizer {
    /** The locale of the current thread (a user's request); the server locale unless set. */
    val locale: Locale
    /** The application locale. */
    val serverLocale: Locale

    fun getMsgInLocale(key: String, locale: Locale, vararg args: Any?): String

    /**
     * Formats in the current thread's locale.
     */
    fun localizedMsg(key: String, vararg args: Any?): String = getMsgInLocale(key, locale, *args)

    fun localizedMsgInServerLocale(key: String, vararg args: Any?): String = getMsgInLocale(key, serverLocale, *args)

    /**
     * Always English, whatever the thread or server locale.
     */
    fun getDefaultMsg(key: String): String = getMsgInLocale(key, DEFAULT_LOCALE)

    companion object {
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
    }
}

/**
 * Looked up in the Spring context on every access.
 */
val localizer: ILocalizer
    get() = ServiceLocator.getBean("localizer")

/** A message to localize later: its key and arguments. */
class LocalizationObject(val messageId: String, vararg val args: Any?) {
    fun localize(locale: Locale = localizer.locale): String = localizer.getMsgInLocale(messageId, locale, *args)

    // Localized at call time in the calling thread's locale, so the text can differ between
    // threads.
    override fun toString() = localize()
}

/** A business error shown to the user in their language. */
class LocalizedLogicException(val localizationObject: LocalizationObject) : RuntimeException(localizationObject.messageId) {
    /**
     * The stored exception message is the key; this getter localizes it on each read.
     */
    override val message: String
        get() = localizationObject.localize()
}
