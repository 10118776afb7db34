/*
 * The phone app's start: Capacitor's bridge activity, with the app's two native plugins registered
 * before the bridge is created, so the web layer can call them.
 */
package app.evnolin.fitlog

import android.os.Bundle
import app.evnolin.fitlog.wear.FitlogWearPlugin
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FitlogHealthConnectPlugin::class.java)
        registerPlugin(FitlogWearPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
