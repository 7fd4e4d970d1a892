/*
 * Orders values ascending by their own compareTo.
 */
package app.sorting

internal object NaturalOrderComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>) = a.compareTo(b)
    /**
     * Reversing returns the shared ReverseOrderComparator object rather than a new wrapper.
     */
    override fun reversed(): Comparator<Comparable<Any>> = ReverseOrderComparator
}
