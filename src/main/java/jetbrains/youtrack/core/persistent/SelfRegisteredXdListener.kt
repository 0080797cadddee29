package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import java.lang.reflect.ParameterizedType

/** A listener of the entity type given as its type argument; it subscribes itself when made. */
abstract class SelfRegisteredXdListener<T : XdEntity> : XdEntityListener<T> {
    /**
     * Each new instance subscribes itself, so creating two instances subscribes two listeners.
     */
    init {
        @Suppress("UNCHECKED_CAST")
        TransientEntityStore.changesMultiplexer.addListener(listenedType(javaClass) as XdEntityType<T>, this)
    }
}

/** The entity type named by the first type argument of the nearest generic superclass. */
fun listenedType(cls: Class<*>): XdEntityType<*> {
    var c: Class<*> = cls
    while (true) {
        val t = c.genericSuperclass
        // Type arguments that are not classes, such as type variables, are skipped and the search
        // moves up a level.
        if (t is ParameterizedType) (t.actualTypeArguments[0] as? Class<*>)?.let { XdEntityType.companionOf(it) }?.let { return it }
        // Throws once the hierarchy runs out without naming an entity type.
        c = c.superclass ?: throw IllegalStateException("$cls names no entity type")
    }
}
