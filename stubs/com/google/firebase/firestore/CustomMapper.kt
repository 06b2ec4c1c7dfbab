// Stand-in for Firebase Firestore (not served here): maps the app's objects to the plain values the
// in-memory store keeps (maps, lists, Long, Double, String, Boolean, Date) and back. Objects go
// through their public getters and setters (name from getX/isX, leading capitals lowercased) and
// public fields, leaving out @Exclude; enums are stored by name; reading needs a no-argument constructor.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object CustomMapper {

    private class Property(var getter: Method? = null, var setter: Method? = null, var field: Field? = null) {
        var excluded = false
    }

    private val properties = ConcurrentHashMap<Class<*>, Map<String, Property>>()

    /** The fields of a document from a map or an object; FieldValues may stand as top-level values. */
    fun toDocument(data: Any): Map<String, Any?> {
        val map = if (data is Map<*, *>) data else toPlain(data)
        require(map is Map<*, *>) { "Data to store must be a map or an object, not ${data.javaClass.name}" }
        return map.entries.associateTo(LinkedHashMap()) { (key, value) ->
            require(key is String) { "Field names must be strings: $key" }
            key to if (value is FieldValue) value else toPlain(value)
        }
    }

    /**
     * GeoPoint, Timestamp, Blob and DocumentReference values get no case of their own here and
     * fall to objectToMap. Firestore's mapper, by contrast, keeps those four as their own types.
     */
    fun toPlain(value: Any?): Any? = when {
        value == null || value is String || value is Boolean || value is Long || value is Double -> value
        value is Int || value is Short || value is Byte -> (value as Number).toLong()
        value is Float -> value.toDouble()
        value is Date -> Date(value.time)
        value is Enum<*> -> value.name
        value is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (key, v) ->
            require(key is String) { "Map keys must be strings: $key" }
            key to toPlain(v)
        }
        value is Collection<*> -> value.mapTo(ArrayList()) { toPlain(it) }
        // Firestore accepts sentinels such as FieldValue.serverTimestamp() inside nested maps as
        // well. This stub throws for any FieldValue below the top-level fields.
        value is FieldValue -> throw IllegalArgumentException("FieldValue is allowed only as a top-level field value")
        value is Char || value is Number || value.javaClass.isArray ->
            throw IllegalArgumentException("Values of type ${value.javaClass.name} can't be stored")
        else -> objectToMap(value)
    }

    private fun objectToMap(obj: Any): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for ((name, property) in propertiesOf(obj.javaClass)) {
            val getter = property.getter
            val field = property.field
            map[name] = toPlain(
                when {
                    getter != null -> invoke(getter, obj)
                    field != null -> field.get(obj)
                    else -> continue
                }
            )
        }
        require(map.isNotEmpty()) { "No properties to serialize found on class ${obj.javaClass.name}" }
        return map
    }

    /** A deep copy of a stored value, with mutable maps and lists. */
    fun copy(value: Any?): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(HashMap<String, Any?>()) { (k, v) -> k as String to copy(v) }
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        is Date -> Date(value.time)
        else -> value
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> toObject(fields: Map<String, Any?>, valueType: Class<T>): T = convert(fields, valueType, "") as T

    private fun convert(value: Any?, type: Type, path: String): Any? {
        if (value == null) return null
        if (type is WildcardType) return convert(value, type.upperBounds[0], path)
        val raw = rawClass(type)
        return when {
            raw == Any::class.java -> copy(value)
            raw == String::class.java -> value as? String ?: fail(value, raw, path)
            raw == Boolean::class.javaObjectType || raw == Boolean::class.javaPrimitiveType ->
                value as? Boolean ?: fail(value, raw, path)
            raw == Int::class.javaObjectType || raw == Int::class.javaPrimitiveType -> {
                val n = value as? Number ?: fail(value, raw, path)
                if (n.toDouble() < Int.MIN_VALUE || n.toDouble() > Int.MAX_VALUE) fail(value, raw, path)
                n.toInt()
            }
            raw == Long::class.javaObjectType || raw == Long::class.javaPrimitiveType ->
                (value as? Number ?: fail(value, raw, path)).toLong()
            raw == Double::class.javaObjectType || raw == Double::class.javaPrimitiveType ->
                (value as? Number ?: fail(value, raw, path)).toDouble()
            raw == Float::class.javaObjectType || raw == Float::class.javaPrimitiveType ->
                (value as? Number ?: fail(value, raw, path)).toFloat()
            raw == Date::class.java -> Date((value as? Date ?: fail(value, raw, path)).time)
            raw.isEnum -> {
                val name = value as? String ?: fail(value, raw, path)
                raw.enumConstants.firstOrNull { (it as Enum<*>).name == name }
                    ?: throw RuntimeException("Could not find enum value of ${raw.name} for value \"$name\" (field '$path')")
            }
            Collection::class.java.isAssignableFrom(raw) -> {
                if (value !is List<*> || !raw.isAssignableFrom(ArrayList::class.java)) fail(value, raw, path)
                value.mapIndexedTo(ArrayList()) { i, v -> convert(v, typeArgument(type, 0), "$path[$i]") }
            }
            Map::class.java.isAssignableFrom(raw) -> {
                if (value !is Map<*, *> || !raw.isAssignableFrom(HashMap::class.java)) fail(value, raw, path)
                value.entries.associateTo(HashMap()) { (k, v) -> k to convert(v, typeArgument(type, 1), "$path.$k") }
            }
            raw.isPrimitive || raw.isArray || Number::class.java.isAssignableFrom(raw) -> fail(value, raw, path)
            value is Map<*, *> -> mapToObject(value, raw, path)
            else -> fail(value, raw, path)
        }
    }

    private fun mapToObject(map: Map<*, *>, type: Class<*>, path: String): Any {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Class ${type.name} does not define a no-argument constructor")
        }
        constructor.isAccessible = true
        val obj = try {
            constructor.newInstance()
        } catch (e: ReflectiveOperationException) {
            throw RuntimeException("Could not create an instance of ${type.name}", e.cause ?: e)
        }
        val known = propertiesOf(type)
        for ((key, value) in map) {
            // Fields the class has no setter or public field for are ignored.
            val property = known[key as? String ?: continue] ?: continue
            val fieldPath = if (path.isEmpty()) "$key" else "$path.$key"
            val setter = property.setter
            val field = property.field
            if (setter != null) {
                val converted = convert(value, setter.genericParameterTypes[0], fieldPath)
                if (converted != null || !setter.parameterTypes[0].isPrimitive) invoke(setter, obj, converted)
            } else if (field != null) {
                val converted = convert(value, field.genericType, fieldPath)
                if (converted != null || !field.type.isPrimitive) field.set(obj, converted)
            }
        }
        return obj
    }

    private fun propertiesOf(type: Class<*>): Map<String, Property> = properties.getOrPut(type) {
        val found = LinkedHashMap<String, Property>()
        fun named(name: String) = found.getOrPut(name) { Property() }
        for (m in type.methods) {
            if (Modifier.isStatic(m.modifiers) || m.isBridge || m.isSynthetic || m.declaringClass == Any::class.java) continue
            val isGetter = m.parameterCount == 0 && m.returnType != Void.TYPE
            val property = when {
                isGetter && m.name.length > 3 && m.name.startsWith("get") -> named(propertyName(m.name.substring(3))).also { it.getter = m }
                isGetter && m.name.length > 2 && m.name.startsWith("is") -> named(propertyName(m.name.substring(2))).also { it.getter = m }
                m.parameterCount == 1 && m.name.length > 3 && m.name.startsWith("set") -> named(propertyName(m.name.substring(3))).also { it.setter = m }
                else -> continue
            }
            if (m.isAnnotationPresent(Exclude::class.java)) property.excluded = true
        }
        for (f in type.fields) {
            if (!Modifier.isStatic(f.modifiers) && !Modifier.isTransient(f.modifiers)) named(f.name).field = f
        }
        // @Exclude on a Kotlin property lands on its (private) backing field.
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            c.declaredFields.filter { it.isAnnotationPresent(Exclude::class.java) }.forEach { found[it.name]?.excluded = true }
            c = c.superclass
        }
        found.filterValues { !it.excluded }
    }

    /** "Created_at" -> "created_at", "URL" -> "url". */
    private fun propertyName(suffix: String): String {
        val capitals = suffix.indexOfFirst { !it.isUpperCase() }.let { if (it < 0) suffix.length else it }
        return suffix.substring(0, capitals).lowercase() + suffix.substring(capitals)
    }

    private fun invoke(method: Method, obj: Any, vararg args: Any?): Any? = try {
        method.invoke(obj, *args)
    } catch (e: InvocationTargetException) {
        throw RuntimeException("${method.name} of ${obj.javaClass.name} failed: ${e.cause}", e.cause)
    }

    private fun rawClass(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as Class<*>
        is WildcardType -> rawClass(type.upperBounds[0])
        else -> Any::class.java
    }

    private fun typeArgument(type: Type, index: Int): Type =
        (type as? ParameterizedType)?.actualTypeArguments?.get(index) ?: Any::class.java

    private fun fail(value: Any, type: Class<*>, path: String): Nothing = throw RuntimeException(
        "Could not deserialize object. Failed to convert value of type ${value.javaClass.name} " +
            "to ${type.simpleName} (found in field '$path')"
    )
}
