package app.collections

import kotlin.reflect.jvm.internal.impl.utils.SmartList
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

/** Adds [collection] to this collection, reusing this one when it already is a LinkedHashSet. */
fun <T> Collection<T>?.union(collection: Collection<T>): Collection<T>? {
    // An empty collection returns the receiver unchanged, even when it is null.
    if(collection.isEmpty()) return this
    if(this == null) return collection

    return when(this) {
        is LinkedHashSet -> {
            // The caller's own set is mutated and returned, so callers holding it see the added
            // elements.
            this.addAll(collection)
            this
        }
        else -> {
            // Copying keeps this collection's order first and drops duplicates.
            val result = LinkedHashSet<T>(this)
            result.addAll(collection)
            result
        }
    }
}

/** Collects the scopes that are neither null nor [MemberScope.Empty]. */
fun filterScopes(scopes: Iterable<MemberScope?>): SmartList<MemberScope> {
    val result = SmartList<MemberScope>()
    for(elem in scopes) {
        if(elem != null && elem != MemberScope.Empty.INSTANCE) {
            result.add(elem)
        }
    }
    return result
}
