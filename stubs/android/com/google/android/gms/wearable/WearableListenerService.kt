/*
 * STAND-IN for Play services' listener service (see Wearable.kt): while it runs (created by the
 * host and not yet destroyed) it is a connected node, and the Data Layer hands it what is sent.
 */
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class WearableListenerService : Service() {
    override fun onCreate() {
        super.onCreate()
        Wearable.layer(this).listeners += this
    }

    override fun onDestroy() {
        Wearable.layer(this).listeners -= this
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(messageEvent: MessageEvent) = Unit

    open fun onDataChanged(dataEvents: DataEventBuffer) = Unit
}
