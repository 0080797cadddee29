// Stand-in for the entity layer library (not the real one): only what this module calls, written from its callers.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

object DnqUtils {
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession =
        TransientEntityStore.threadSession ?: throw IllegalStateException("no transaction on this thread")
}
