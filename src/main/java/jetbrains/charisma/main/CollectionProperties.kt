/*
 * Property forms of the null-tolerant emptiness checks in Collections.
 */
package jetbrains.charisma.main

val Iterable<*>?.isEmpty: Boolean
    get() = isEmpty()

val Iterable<*>?.isNotEmpty: Boolean
    get() = !isEmpty()
