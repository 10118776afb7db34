/*
 * STAND-IN for the Wearable Data Layer of Google Play services, which can't run here. Only the
 * members this project calls. In one process it carries what one side sends to the
 * WearableListenerService instances that the host has started (each running listener is one
 * connected node, named by its class): a message goes to every running listener with the sender's
 * node id, a data item is kept by path (with or without a listener) and handed to every running
 * listener as a changed event. Like Play services, it hands them over on its own thread, one after
 * another in the order they were sent; a message's task completes once it has been handed over.
 * With no listener running, a send fails and no node is connected. Tasks are the real ones.
 */
package com.google.android.gms.wearable

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object Wearable {
    /** What the Data Layer holds for one application: its running listeners and its data items. */
    internal class Layer {
        val listeners = CopyOnWriteArrayList<WearableListenerService>()
        val items = ConcurrentHashMap<String, DataItem>()

        fun nodes(): List<Node> = listeners.map { Node(it.javaClass.simpleName) }.distinct()
    }

    private val layers = WeakHashMap<Context, Layer>()
    private val delivery = Executors.newSingleThreadExecutor { Thread(it, "wearable-data-layer").apply { isDaemon = true } }
    private val requestIds = AtomicInteger()

    internal fun layer(context: Context): Layer =
        synchronized(layers) { layers.getOrPut(context.applicationContext) { Layer() } }

    fun getMessageClient(context: Context) = MessageClient(layer(context))

    fun getDataClient(context: Context) = DataClient(layer(context))

    fun getNodeClient(context: Context) = NodeClient(layer(context))

    fun getCapabilityClient(context: Context) = CapabilityClient(layer(context))

    class MessageClient internal constructor(private val layer: Layer) {
        fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
            val running = layer.nodes().map { it.id }
            if (nodeId !in running) return Tasks.forException(IllegalStateException("Node $nodeId is not connected"))
            // The sender is the other side of the pair: a connected node other than the target.
            val sender = running.firstOrNull { it != nodeId } ?: nodeId
            val event = MessageEvent(path, data ?: ByteArray(0), sender, requestIds.incrementAndGet())
            val sent = TaskCompletionSource<Int>()
            delivery.execute {
                layer.listeners.forEach { runCatching { it.onMessageReceived(event) } }
                sent.setResult(event.requestId)
            }
            return sent.task
        }
    }

    class DataClient internal constructor(private val layer: Layer) {
        fun putDataItem(request: PutDataRequest): Task<DataItem> {
            val item = DataItem(Uri.parse("wear://local${request.path}"), request.dataMap.copy())
            layer.items[request.path] = item
            delivery.execute {
                layer.listeners.forEach { runCatching { it.onDataChanged(DataEventBuffer(listOf(DataEvent(DataEvent.TYPE_CHANGED, item)))) } }
            }
            return Tasks.forResult(item)
        }

        val dataItems: Task<DataItemBuffer>
            get() = Tasks.forResult(DataItemBuffer(layer.items.values.toList()))
    }

    class NodeClient internal constructor(private val layer: Wearable.Layer) {
        val connectedNodes: Task<List<Node>>
            get() = Tasks.forResult(layer.nodes())
    }
}

/** One connected device; every node of the stand-in is nearby. */
data class Node(val id: String) {
    val isNearby: Boolean get() = true
}

class MessageEvent internal constructor(
    val path: String,
    val data: ByteArray,
    val sourceNodeId: String,
    val requestId: Int,
)

class CapabilityClient internal constructor(private val layer: Wearable.Layer) {
    /** Capabilities are not declared per node here: every connected node is reported. */
    fun getCapability(capability: String, filter: Int): Task<CapabilityInfo> =
        Tasks.forResult(CapabilityInfo(layer.nodes().toSet()))

    companion object {
        const val FILTER_REACHABLE = 1
    }
}

class CapabilityInfo internal constructor(val nodes: Set<Node>)
