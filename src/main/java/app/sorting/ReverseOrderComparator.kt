/*
 * Orders values descending by swapping the compareTo operands.
 */
package app.sorting

internal object ReverseOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = b.compareTo(a)
    /**
     * Reversing returns the shared NaturalOrderComparator object rather than a new wrapper.
     */
    override fun reversed(): Comparator<Comparable<Any>> = NaturalOrderComparator
}
