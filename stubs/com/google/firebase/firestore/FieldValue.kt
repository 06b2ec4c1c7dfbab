// Stand-in for Firebase Firestore (not served here): field changes that the in-memory store works out
// from the stored value when it applies a set or update.
package com.google.firebase.firestore

abstract class FieldValue internal constructor() {

    internal abstract fun applyTo(fields: MutableMap<String, Any?>, field: String)

    private class Increment(val operand: Number) : FieldValue() {
        override fun applyTo(fields: MutableMap<String, Any?>, field: String) {
            val current = fields[field]
            fields[field] = when {
                current !is Number -> operand
                // Long plus Long wraps around on overflow here, whereas Firestore clamps an
                // integer increment at Long.MAX_VALUE or Long.MIN_VALUE.
                current is Long && operand is Long -> current + operand
                else -> current.toDouble() + operand.toDouble()
            }
        }
    }

    private class ArrayChange(elements: Array<out Any>, val union: Boolean) : FieldValue() {
        val elements = elements.map { CustomMapper.toPlain(it) }

        override fun applyTo(fields: MutableMap<String, Any?>, field: String) {
            val list = (fields[field] as? List<*>)?.toMutableList() ?: mutableListOf()
            for (element in elements) {
                val present = list.any { Values.compare(it, element) == 0 }
                if (union && !present) list.add(element)
                if (!union) list.removeAll { Values.compare(it, element) == 0 }
            }
            fields[field] = list
        }
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(d: Double): FieldValue = Increment(d)

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayChange(elements, union = true)

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayChange(elements, union = false)

        /** Writes the plain values of [data] into [fields] and applies its FieldValues there. */
        internal fun applyAll(fields: MutableMap<String, Any?>, data: Map<String, Any?>): Map<String, Any?> {
            for ((field, value) in data) {
                if (value is FieldValue) value.applyTo(fields, field) else fields[field] = value
            }
            return fields
        }
    }
}
