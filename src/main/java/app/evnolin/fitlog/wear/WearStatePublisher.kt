/*
 * Pushes a workout snapshot to connected Wear OS nodes over two channels: the snapshot is encoded
 * to JSON once, written as an urgent data item, then sent as a message carrying the same UTF-8
 * bytes. Each step swallows its own failure, so a failed data write still lets the messages go
 * out, and errors from these Wearable calls never reach the caller.
 */
package app.evnolin.fitlog.wear

import android.content.Context
import app.evnolin.fitlog.wear.shared.WearJsonCodec
import app.evnolin.fitlog.wear.shared.WearPaths
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

object WearStatePublisher {
    suspend fun publish(
        context: Context,
        snapshot: WearWorkoutSnapshot,
        targetNodeId: String? = null,
    ) {
        val json = WearJsonCodec.encodeSnapshot(snapshot)

        try {
            val request = PutDataMapRequest.create(WearPaths.DATA_STATE).apply {
                dataMap.putString(WearPaths.KEY_STATE_JSON, json)
                // The timestamp changes on every call, so even an unchanged snapshot yields a
                // changed data item.
                dataMap.putLong(WearPaths.KEY_UPDATED_AT, System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()

            Wearable.getDataClient(context).putDataItem(request).await()
        } catch (_: Throwable) {
            // Keep message fallback running.
        }

        val messageClient = Wearable.getMessageClient(context)
        if (targetNodeId != null) {
            try {
                messageClient.sendMessage(
                    targetNodeId,
                    WearPaths.MSG_STATE,
                    json.toByteArray(Charsets.UTF_8),
                ).await()
            } catch (_: Throwable) {
                // Best effort only.
            }
            // With a target, only that node gets the message, and the connected-node lookup is
            // skipped.
            return
        }

        val nodes = try {
            Wearable.getNodeClient(context).connectedNodes.await()
        } catch (_: Throwable) {
            // A failed lookup becomes an empty list, so no message is sent.
            emptyList()
        }
        nodes.forEach { node ->
            try {
                messageClient.sendMessage(
                    node.id,
                    WearPaths.MSG_STATE,
                    json.toByteArray(Charsets.UTF_8),
                ).await()
            } catch (_: Throwable) {
                // Best effort only.
            }
        }
    }
}
