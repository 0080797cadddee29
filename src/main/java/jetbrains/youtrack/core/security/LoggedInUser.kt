package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.asSequence

private val current = ThreadLocal<XdUser?>()

/** Runs [block] with [user] as the logged-in user of this thread (null: nobody, i.e. the guest). */
fun <T> withLoggedInUser(user: XdUser?, block: () -> T): T {
    val previous = current.get()
    current.set(user)
    try {
        // The previous user is restored even if block throws, so nested calls unwind correctly.
        return block()
    } finally {
        current.set(previous)
    }
}

/** The user this thread acts for, or null when nobody has signed in. */
fun getLoggedInUserOrNull(): XdUser? = current.get()

/** The user this thread acts for; the guest when nobody has signed in. */
fun getLoggedInUser(): XdUser = getLoggedInUserOrNull() ?: guestUser

/**
 * Scans all users on each access, and throws when no guest exists.
 */
val guestUser: XdUser
    get() = XdUser.all().asSequence().firstOrNull { it.isGuest }
            ?: throw IllegalStateException("there is no guest user")

/** Lets code run as another user and back, e.g. to parse a stored query as its owner. */
object principalManager {
    private val stack = ThreadLocal.withInitial { ArrayList<XdUser?>() }

    // Each call must be paired with unsetTemporaryServerPrincipal on the same thread. Nested pairs
    // restore users in reverse order.
    fun setTemporaryServerPrincipal(user: XdUser?) {
        stack.get().add(current.get())
        current.set(user)
    }

    fun unsetTemporaryServerPrincipal() {
        // Throws when no set call precedes it, since the stack is then empty.
        current.set(stack.get().removeLast())
    }
}
