/*
 * Takes workout state from the paired device on the /fitlog/state path, sent either as a message
 * or as a changed data item, and passes the JSON text to the repository. Each handler initialises
 * the repository first, since the system can start this service without the activity running.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearPaths
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class WearStateListenerService : WearableListenerService() {
    override fun onMessageReceived(messageEvent: MessageEvent) {
        if (messageEvent.path != WearPaths.MSG_STATE) return
        val json = messageEvent.data.toString(Charsets.UTF_8)
        WearStateRepository.init(applicationContext)
        WearStateRepository.applyIncomingJson(applicationContext, json)
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        WearStateRepository.init(applicationContext)
        for (event in dataEvents) {
            // Deleted items are skipped; only changed items carry state.
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val item = event.dataItem
            if (item.uri.path != WearPaths.DATA_STATE) continue
            val map = DataMapItem.fromDataItem(item).dataMap
            val json = map.getString(WearPaths.KEY_STATE_JSON)
            // A missing or blank state_json value is ignored.
            if (!json.isNullOrBlank()) {
                WearStateRepository.applyIncomingJson(applicationContext, json)
            }
        }
    }
}
