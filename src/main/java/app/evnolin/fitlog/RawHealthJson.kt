/*
 * Turns values into JSON through an Android JsonWriter. write picks the form from the runtime
 * type: scalars are written directly, time values and enums as text, and iterables as arrays. Any
 * other value must be a Health Connect client object, which writeSdkObject writes as a JSON object
 * by calling its getters through reflection and passing each result back into write, so nested
 * records and lists come out depth-first. Getter lists are worked out once per class and kept in a
 * shared cache.
 */
package app.evnolin.fitlog

import android.util.JsonWriter
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap

internal object RawHealthJson {
    /**
     * Keyed by runtime class and shared across calls and threads, so each class's methods are
     * scanned for getters only once.
     */
    private val getterCache = ConcurrentHashMap<Class<*>, List<Method>>()

    fun write(writer: JsonWriter, value: Any?) {
        when (value) {
            null -> writer.nullValue()
            is String -> writer.value(value)
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            is Instant -> writer.value(value.toString())
            is ZoneOffset -> writer.value(value.id)
            is Duration -> writer.value(value.toString())
            is Enum<*> -> writer.value(value.name)
            is Iterable<*> -> {
                writer.beginArray()
                value.forEach { write(writer, it) }
                writer.endArray()
            }
            else -> writeSdkObject(writer, value)
        }
    }

    private fun writeSdkObject(writer: JsonWriter, value: Any) {
        val type = value.javaClass
        // Any other class fails here with IllegalStateException, so an unsupported value such as a
        // Map stops the whole write.
        check(type.name.startsWith("androidx.health.connect.client.")) { "Unsupported SDK property type" }
        // Public no-arg bean getters (getX / boolean isX), sorted and de-duplicated by name.
        val getters = getterCache.getOrPut(type) {
            type.methods
                .filter { method ->
                    Modifier.isPublic(method.modifiers) &&
                        !Modifier.isStatic(method.modifiers) &&
                        method.parameterCount == 0 &&
                        method.name != "getClass" &&
                        !method.name.contains('$') &&
                        (
                            (method.name.startsWith("get") && method.name.length > 3) ||
                                (method.name.startsWith("is") && method.name.length > 2 && method.returnType == Boolean::class.javaPrimitiveType)
                            )
                }
                .sortedBy { it.name }
                .distinctBy { it.name }
        }
        writer.beginObject()
        // The class name comes first, so readers can tell record types apart before they see any
        // properties.
        writer.name("\$type").value(type.name)
        getters.forEach { method ->
            val prefix = if (method.name.startsWith("get")) "get" else "is"
            // For example, getStartTime becomes startTime and isActive becomes active.
            val key = method.name.removePrefix(prefix).replaceFirstChar { it.lowercaseChar() }
            writer.name(key)
            // Recursion: nested SDK objects and lists are written in full at this point, and an
            // exception thrown by the getter propagates out of write.
            write(writer, method.invoke(value))
        }
        writer.endObject()
    }
}
