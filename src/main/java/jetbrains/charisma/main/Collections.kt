/*
 * Null-tolerant emptiness and size helpers for any Iterable, with top-level forms under distinct
 * JVM names for Java callers.
 */
package jetbrains.charisma.main

/** True for null or an iterable without elements. */
fun Iterable<*>?.isEmpty(): Boolean = this == null || !iterator().hasNext()

fun Iterable<*>?.isNotEmpty(): Boolean = !isEmpty()

@JvmName("isEmptyOf")
fun isEmpty(iterable: Iterable<*>?): Boolean = iterable.isEmpty()

@JvmName("isNotEmptyOf")
fun isNotEmpty(iterable: Iterable<*>?): Boolean = !iterable.isEmpty()

/**
 * A Collection reports its stored size, while any other iterable is walked once in full by
 * count().
 */
val Iterable<*>.size: Int
    get() = if (this is Collection<*>) size else count()

@JvmName("sizeOf")
fun Iterable<*>.getSize(): Int = size

fun <T> List<T>.reverseIterator(): Iterator<T> = asReversed().iterator()
