/*
 * Represents an array type whose element type may be any reflective Type. Equality and hashing
 * depend only on the component type, so any GenericArrayType with an equal component compares
 * equal to this one.
 */
package sellaza

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Type

/**
 * Non-public implementation class of GenericArrayType.
 */
internal class GenericArrayTypeImpl(componentType: Type) : GenericArrayType, Type {
    private val componentType: Type

    override fun equals(o: Any?): Boolean {
        return o is GenericArrayType && genericComponentType == o.genericComponentType
    }

    override fun getGenericComponentType(): Type {
        return componentType
    }

    override fun getTypeName(): String {
        // For a component named "java.util.List<java.lang.String>", this gives
        // "java.util.List<java.lang.String>[]".
        return componentType.typeName + "[]"
    }

    override fun hashCode(): Int {
        return genericComponentType.hashCode()
    }

    /**
     * Return a string representation of this type.
     */
    override fun toString(): String {
        return typeName
    }

    init {
        this.componentType = componentType
    }
}
