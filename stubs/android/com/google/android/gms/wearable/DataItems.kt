/*
 * STAND-IN for the data items of the Wearable Data Layer (see Wearable.kt): a data map kept under
 * a path, the requests that write one, and the buffers and events that hand them out.
 */
package com.google.android.gms.wearable

import android.net.Uri

class DataMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    fun putLong(key: String, value: Long) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key] as? String

    internal fun copy() = DataMap().also { it.values.putAll(values) }
}

class DataItem internal constructor(val uri: Uri, internal val dataMap: DataMap)

class DataMapItem private constructor(val uri: Uri, val dataMap: DataMap) {
    companion object {
        fun fromDataItem(item: DataItem) = DataMapItem(item.uri, item.dataMap)
    }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

/** Urgency only speeds up delivery between devices; here every item is handed over at once. */
class PutDataRequest internal constructor(val path: String, internal val dataMap: DataMap) {
    fun setUrgent(): PutDataRequest = this
}

class DataEvent internal constructor(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
    }
}

open class DataBuffer<T> internal constructor(private val entries: List<T>) : Iterable<T> {
    override fun iterator() = entries.iterator()

    fun release() = Unit
}

class DataEventBuffer internal constructor(events: List<DataEvent>) : DataBuffer<DataEvent>(events)

class DataItemBuffer internal constructor(items: List<DataItem>) : DataBuffer<DataItem>(items)
