/*
 * Converts enum values read from serialized Kotlin metadata into the matching descriptor enums for
 * class kind, modality and variance. mapClassKind and mapModality accept null and fall back to
 * CLASS and FINAL for null or unlisted values. mapProjectionVariance throws
 * IllegalArgumentException on STAR, so callers must handle star projections before calling it.
 */
package cyvirel

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.types.Variance

object DescriptorEnumMapper {

	fun mapClassKind(classKind: ProtoBuf.Class.Kind?): ClassKind = when (classKind) {
		ProtoBuf.Class.Kind.CLASS -> ClassKind.CLASS
		ProtoBuf.Class.Kind.INTERFACE -> ClassKind.INTERFACE
		ProtoBuf.Class.Kind.ENUM_CLASS -> ClassKind.ENUM_CLASS
		ProtoBuf.Class.Kind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
		ProtoBuf.Class.Kind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
		ProtoBuf.Class.Kind.OBJECT -> ClassKind.OBJECT
		// Companion objects map to plain OBJECT, so the result alone no longer marks them as
		// companions.
		ProtoBuf.Class.Kind.COMPANION_OBJECT -> ClassKind.OBJECT
		else -> ClassKind.CLASS
	}

	fun mapModality(modality: ProtoBuf.Modality?): Modality = when (modality) {
		ProtoBuf.Modality.ABSTRACT -> Modality.ABSTRACT
		ProtoBuf.Modality.SEALED -> Modality.SEALED
		ProtoBuf.Modality.OPEN -> Modality.OPEN
		else -> Modality.FINAL
	}

	fun mapVariance(variance: ProtoBuf.TypeParameter.Variance): Variance = when (variance) {
		ProtoBuf.TypeParameter.Variance.IN -> Variance.IN_VARIANCE
		ProtoBuf.TypeParameter.Variance.OUT -> Variance.OUT_VARIANCE
		ProtoBuf.TypeParameter.Variance.INV -> Variance.INVARIANT
	}

	fun mapProjectionVariance(projection: ProtoBuf.Type.Argument.Projection): Variance = when (projection) {
		ProtoBuf.Type.Argument.Projection.IN -> Variance.IN_VARIANCE
		ProtoBuf.Type.Argument.Projection.OUT -> Variance.OUT_VARIANCE
		ProtoBuf.Type.Argument.Projection.INV -> Variance.INVARIANT
		// A star projection has no variance to map, so it is rejected rather than given a default.
		ProtoBuf.Type.Argument.Projection.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
	}
}
