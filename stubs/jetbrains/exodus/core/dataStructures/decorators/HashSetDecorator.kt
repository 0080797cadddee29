// Stand-in for the entity store library (not the real one): only what this module calls, written from its callers.
package jetbrains.exodus.core.dataStructures.decorators

class HashSetDecorator<E> : java.util.HashSet<E>()
