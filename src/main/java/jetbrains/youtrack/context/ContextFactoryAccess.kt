/*
 * Exposes the shared contextFactory instance through a plain function.
 */
package jetbrains.youtrack.context

fun getContextFactory(): ContextFactory = contextFactory
