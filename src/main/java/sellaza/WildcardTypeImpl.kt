package sellaza

import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Arrays

/**
 * Non-public implementation class of WildcardType.
 */
internal class WildcardTypeImpl(
    upperBound: Type?,
    lowerBound: Type?
) : WildcardType, Type {
    private val upperBound: Type?
    private val lowerBound: Type?

    override fun equals(o: Any?): Boolean {
        return if (o is WildcardType) {
            // Any WildcardType with equal bound arrays is equal, whatever its class.
            Arrays.equals(upperBounds, o.upperBounds) &&
                    Arrays.equals(lowerBounds, o.lowerBounds)
        } else false
    }

    override fun getLowerBounds(): Array<Type> {
        // At most one bound each way; none gives an empty array, never null.
        return if (lowerBound == null) arrayOf() else arrayOf(lowerBound)
    }

    override fun hashCode(): Int {
        return (Arrays.hashCode(getUpperBounds()) xor
                Arrays.hashCode(lowerBounds))
    }

    /**
     * Return a string representation of this type.
     */
    override fun toString(): String {
        return typeName
    }

    companion object {
        /**
         * Get a wildcard type representing an unconstrained wildcard
         * (`?` in Java source code).
         */
        val unbounded: WildcardTypeImpl
            get() = UNBOUNDED
        /**
         * Shared instance; it is equal to any new WildcardTypeImpl(null, null).
         */
        private val UNBOUNDED: WildcardTypeImpl =
            WildcardTypeImpl(null, null)
    }

    /**
     * Create a wildcard implementation with the specified upper
     * and lower bounds.
     *
     * @param upperBound A [Type] of the upper bound, or `null` if there is no upper bound.
     *
     * @param lowerBound A [Type] of the lower bound, or `null` if there is no lower bound.
     */
    init {
        this.upperBound = upperBound
        this.lowerBound = lowerBound
    }

    /*
     * Implement a default upper bound of [Any::class.java], if needed.
     */
    override fun getUpperBounds(): Array<Type> {
        // A missing upper bound is reported as Object. This makes "?" and "? extends Object" have
        // equal bounds, so they compare equal.
        return arrayOf(upperBound ?: Any::class.java)
    }

    override fun getTypeName(): String {
        // A lower bound takes precedence, giving "? super X" even if an upper bound is set. An
        // upper bound of Object prints as "?".
        return (if (lowerBound != null) {
            "? super " + lowerBound.typeName
        } else if (upperBound == null || upperBound === Any::class.java) {
            "?"
        } else {
            "? extends " + upperBound.typeName
        })
    }
}
