package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession

/** Runs [block] in a write transaction (the thread's current one, if any), committing at the end. */
fun <T> transactional(block: () -> T): T = TransientEntityStore.transactional { block() }

/** Runs [block] in a read-only transaction (the thread's current one, if any). */
fun <T> transactionalReadonly(block: (TransientStoreSession) -> T): T = TransientEntityStore.transactional(readonly = true, block = block)
