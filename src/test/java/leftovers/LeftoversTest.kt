/*
 * Unit tests that pin down several small helpers, each test building its own inputs with no shared
 * state between tests. The mapper test turns protobuf enum values from Kotlin's internal
 * reflection metadata into descriptor enums, covering null input and the one projection that must
 * be rejected. The other tests check that the two comparators reverse each other, that the
 * reflective array and wildcard types compare by value and render Java-style names, that a
 * MapEntrySet subclass answers contains and remove through its entry hooks, and that the exception
 * wrapper keeps its cause.
 */
package leftovers

import app.sorting.NaturalOrderComparator
import app.sorting.ReverseOrderComparator
import cyvirel.DescriptorEnumMapper
import mapentry.MapEntrySet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import sellaza.GenericArrayTypeImpl
import sellaza.WildcardTypeImpl
import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.types.Variance

class LeftoversTest {

    @Test
    fun descriptorEnumMapperMapsProtoEnums() {
        assertEquals(ClassKind.OBJECT, DescriptorEnumMapper.mapClassKind(ProtoBuf.Class.Kind.COMPANION_OBJECT))
        // A null input is expected to give a default (CLASS here, FINAL below) rather than throw.
        assertEquals(ClassKind.CLASS, DescriptorEnumMapper.mapClassKind(null))
        assertEquals(Modality.FINAL, DescriptorEnumMapper.mapModality(null))
        assertEquals(Modality.SEALED, DescriptorEnumMapper.mapModality(ProtoBuf.Modality.SEALED))
        assertEquals(Variance.IN_VARIANCE, DescriptorEnumMapper.mapVariance(ProtoBuf.TypeParameter.Variance.IN))
        assertEquals(Variance.INVARIANT, DescriptorEnumMapper.mapProjectionVariance(ProtoBuf.Type.Argument.Projection.INV))
        // STAR has no in/out variance, so the mapper must throw IllegalArgumentException; if it
        // returns, the AssertionError is not caught by this handler and fails the test.
        try {
            DescriptorEnumMapper.mapProjectionVariance(ProtoBuf.Type.Argument.Projection.STAR)
            throw AssertionError("STAR has no variance")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun comparatorsOrderAndReverseEachOther() {
        // The cast changes only the static type, since generics are erased; it lets the Int list
        // be sorted by a comparator typed for Comparable<Any>.
        val values = mutableListOf(3, 1, 2) as MutableList<Comparable<Any>>
        values.sortWith(NaturalOrderComparator)
        assertEquals(listOf(1, 2, 3), values)
        values.sortWith(NaturalOrderComparator.reversed())
        assertEquals(listOf(3, 2, 1), values)
        // Expects the very same NaturalOrderComparator object back, not an equal wrapper.
        assertSame(NaturalOrderComparator, ReverseOrderComparator.reversed())
    }

    @Test
    fun reflectionTypesCompareByBoundsAndName() {
        val array = GenericArrayTypeImpl(String::class.java)
        assertEquals("java.lang.String[]", array.typeName)
        assertEquals(array, GenericArrayTypeImpl(String::class.java))
        // Constructor arguments are (upper, lower): Object as the only upper bound is expected to
        // equal the unbounded wildcard.
        assertEquals(WildcardTypeImpl.unbounded, WildcardTypeImpl(Any::class.java, null))
        assertEquals("? super java.lang.Integer", WildcardTypeImpl(null, Integer::class.java).typeName)
        assertEquals("? extends java.lang.Number", WildcardTypeImpl(Number::class.java, null).typeName)
        // A lower bound alone must make it differ, so equality compares lower bounds too.
        assertNotEquals(WildcardTypeImpl.unbounded, WildcardTypeImpl(null, Integer::class.java))
    }

    @Test
    fun mapEntrySetDelegatesToEntryMethods() {
        val map = mutableMapOf("a" to 1, "b" to 2)
        // Only the abstract hooks are supplied; the test expects the inherited contains and remove
        // to reach containsMapEntry and removeMapEntry.
        val entries = object : MapEntrySet<MutableMap.MutableEntry<String, Int>, String, Int>() {
            override val size get() = map.size
            override fun iterator() = map.entries.iterator()
            override fun add(element: MutableMap.MutableEntry<String, Int>) = throw UnsupportedOperationException()
            override fun containsMapEntry(element: Map.Entry<String, Int>) = map[element.key] == element.value
            // remove(key, value) deletes only when the key still maps to that value and reports
            // whether it did.
            override fun removeMapEntry(element: Map.Entry<*, *>) = map.remove(element.key, element.value)
        }
        val a = map.entries.first { it.key == "a" }
        assertTrue(entries.contains(a))
        assertTrue(entries.remove(a))
        assertFalse(entries.contains(a))
        assertEquals(mapOf("b" to 2), map)
    }

    @Test
    fun illegalAccessWrapperKeepsCause() {
        val cause = IllegalAccessException("locked")
        val wrapped = vd.WrappedIllegalAccessException(cause)
        assertSame(cause, wrapped.cause)
        // Expected text is Throwable.toString of the cause, here
        // "java.lang.IllegalAccessException: locked".
        assertEquals(cause.toString(), wrapped.message)
    }
}
