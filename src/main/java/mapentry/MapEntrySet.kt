package mapentry

import kotlin.collections.AbstractMutableSet

/**
 * Set of map entries that delegates membership checks and removal to entry based methods.
 */
internal abstract class MapEntrySet<E : Map.Entry<K, V>, K, V> : AbstractMutableSet<E>() {
    abstract fun containsMapEntry(element: Map.Entry<K, V>): Boolean

    /**
     * These are final, so subclasses define membership and removal only through the entry methods.
     */
    final override operator fun contains(element: E): Boolean = containsMapEntry(element)

    abstract fun removeMapEntry(element: Map.Entry<*, *>): Boolean

    final override fun remove(element: E): Boolean = removeMapEntry(element)
}
