/*
 * Exposes auth syncing and workout-change notifications to the web layer and keeps the watch state
 * current. syncAuth saves credentials through WearAuthStore, then fetches a snapshot in the
 * background and publishes it through WearStatePublisher; clearAuth publishes a signed-out
 * snapshot instead. load registers a WearBridgeBus listener that forwards each bus event as
 * "workoutUpdated", and handleOnDestroy unregisters it and cancels the background work.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "FitlogWear")
class FitlogWearPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed fetch or publish from cancelling the other launched jobs, and
     * all of them stop when the plugin is destroyed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Forwards bridge bus events to the web layer.
    private val busListener: () -> Unit = {
        notifyListeners("workoutUpdated", JSObject())
    }

    override fun load() {
        WearBridgeBus.register(busListener)
    }

    override fun handleOnDestroy() {
        WearBridgeBus.unregister(busListener)
        scope.cancel()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun syncAuth(call: PluginCall) {
        val apiBaseUrl = call.getString("apiBaseUrl").orEmpty()
        val firebaseApiKey = call.getString("firebaseApiKey").orEmpty()
        val idToken = call.getString("idToken").orEmpty()
        val refreshToken = call.getString("refreshToken").orEmpty()
        // "fi" is used only when the key is absent; an empty string is kept as given.
        val language = call.getString("language") ?: "fi"

        // With no URL or ID token, the call resolves without saving or fetching, so the stored
        // auth stays unchanged.
        if (apiBaseUrl.isBlank() || idToken.isBlank()) {
            call.resolve()
            return
        }

        WearAuthStore(context).save(
            apiBaseUrl = apiBaseUrl,
            firebaseApiKey = firebaseApiKey,
            idToken = idToken,
            refreshToken = refreshToken,
            language = language
        )
        // The call resolves before the network fetch, so the web caller never waits on it or sees
        // its errors.
        call.resolve()
        scope.launch {
            val snapshot = FitlogWearApiClient(context).fetchSnapshot()
            WearStatePublisher.publish(context, snapshot)
        }
    }

    @PluginMethod
    fun clearAuth(call: PluginCall) {
        WearAuthStore(context).clear()
        call.resolve()
        // Publish a signed-out snapshot so the watch drops its workout state.
        scope.launch {
            WearStatePublisher.publish(
                context,
                WearWorkoutSnapshot(
                    signedIn = false,
                    updatedAtEpochMs = System.currentTimeMillis()
                )
            )
        }
    }

    @PluginMethod
    fun notifyWorkoutChanged(call: PluginCall) {
        // The call resolves at once; the refetch and publish then run on the IO scope.
        call.resolve()
        scope.launch {
            val snapshot = FitlogWearApiClient(context).fetchSnapshot()
            WearStatePublisher.publish(context, snapshot)
        }
    }
}
