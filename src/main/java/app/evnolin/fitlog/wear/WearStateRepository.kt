/*
 * Keeps the watch's copy of the workout state and sends the user's workout actions to the paired
 * phone over the Wearable Data Layer. Snapshots arrive as JSON from the preferences cache, the
 * data layer item or applyIncomingJson. Each one is decoded, published on the snapshot flow,
 * cached, and pushed to WorkoutOngoingService and WearExerciseTracker. Commands go through
 * sendCommand, which sets busy, picks a phone node and sends a message. It then polls until the
 * phone's reply clears busy or changes the snapshot, or reports a timeout after 12 seconds.
 */
package app.evnolin.fitlog.wear

import android.content.Context

import app.evnolin.fitlog.wear.shared.WearExerciseStatusCommand
import app.evnolin.fitlog.wear.shared.WearJsonCodec
import app.evnolin.fitlog.wear.shared.WearLogSetCommand
import app.evnolin.fitlog.wear.shared.WearPaths
import app.evnolin.fitlog.wear.shared.WearSelectExerciseCommand
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot

import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.Wearable

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await

/**
 * A single process-wide object, so every observer of these flows sees the same snapshot, busy flag
 * and error.
 */
object WearStateRepository {
    private const val PREFS_NAME = "fitlog_wear_cache"
    private const val KEY_SNAPSHOT = "snapshot_json"

    private val _snapshot = MutableStateFlow(WearWorkoutSnapshot())
    val snapshot: StateFlow<WearWorkoutSnapshot> = _snapshot.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _localError = MutableStateFlow<String?>(null)
    val localError: StateFlow<String?> = _localError.asStateFlow()

    /**
     * Being a StateFlow, setting the same message twice in a row emits only once, and a newer
     * message replaces one not yet shown.
     */
    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * Volatile lets the unlocked check in init see a write made inside the lock on another thread.
     */
    @Volatile
    private var initialized = false

    /**
     * Uses double-checked locking so the cache is read at most once per process. A missing, blank
     * or undecodable cache still marks the repository initialized, leaving the default snapshot in
     * place and never retrying.
     */
    fun init(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val cached = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SNAPSHOT, null)
            if (!cached.isNullOrBlank()) {
                runCatching { WearJsonCodec.decodeSnapshot(cached) }.getOrNull()?.let { snap ->
                    _snapshot.value = snap
                    WorkoutOngoingService.sync(context.applicationContext, snap)
                    WearExerciseTracker.syncWithWorkout(context.applicationContext, snap)
                }
            }
            initialized = true
        }
    }

    fun applyIncomingJson(context: Context, json: String, toastMessage: String? = null) {
        // Undecodable JSON is dropped with no state change, so busy stays set and a waiting
        // sendCommand ends in a timeout.
        val snapshot = runCatching { WearJsonCodec.decodeSnapshot(json) }.getOrNull() ?: return
        _snapshot.value = snapshot
        // Clearing busy is what ends the wait loop in sendCommand.
        _busy.value = false
        _localError.value = null
        if (toastMessage != null) _toast.value = toastMessage

        // The received JSON string itself is cached, and apply writes it in the background.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SNAPSHOT, json)
            .apply()

        WorkoutOngoingService.sync(context.applicationContext, snapshot)
        WearExerciseTracker.syncWithWorkout(context.applicationContext, snapshot)
    }

    fun clearToast() {
        _toast.value = null
    }

    fun setToast(message: String) {
        _toast.value = message
    }

    suspend fun loadFromDataLayer(context: Context) {
        init(context)
        // If the data items can't be fetched, the current state is left untouched. The buffer is
        // released in finally even if applying an item throws.
        val buffer = runCatching { Wearable.getDataClient(context).dataItems.await() }.getOrNull() ?: return
        try {
            for (item in buffer) {
                // Every matching item with non-blank JSON is applied in buffer order, so the last
                // one wins.
                if (item.uri.path == WearPaths.DATA_STATE) {
                    val dataMap = DataMapItem.fromDataItem(item).dataMap
                    val stateJson = dataMap.getString(WearPaths.KEY_STATE_JSON)
                    if (!stateJson.isNullOrBlank()) {
                        applyIncomingJson(context, stateJson)
                    }
                }
            }
        } finally {
            buffer.release()
        }
    }

    suspend fun requestSync(context: Context) {
        // These commands carry no data, only the path.
        sendCommand(context, WearPaths.MSG_SYNC, ByteArray(0))
    }

    suspend fun startWorkout(context: Context) {
        sendCommand(context, WearPaths.MSG_START_WORKOUT, ByteArray(0))
    }

    suspend fun selectExercise(context: Context, exerciseId: Long) {
        val payload = WearJsonCodec.encodeSelectExercise(WearSelectExerciseCommand(exerciseId)).toByteArray(Charsets.UTF_8)
        sendCommand(context, WearPaths.MSG_SELECT_EXERCISE, payload)
    }

    suspend fun logSet(
        context: Context,
        workoutExerciseId: Int,
        exerciseId: Long,
        weightKg: Double,
        repetitions: Int,
    ) {
        val payload = WearJsonCodec.encodeLogSet(
            WearLogSetCommand(
                workoutExerciseId = workoutExerciseId,
                exerciseId = exerciseId,
                weightKg = weightKg,
                repetitions = repetitions,
            ),
        ).toByteArray(Charsets.UTF_8)
        sendCommand(context, WearPaths.MSG_LOG_SET, payload)
    }

    suspend fun completeExercise(context: Context, workoutExerciseId: Int, exerciseId: Long) {
        val payload = WearJsonCodec.encodeExerciseStatus(
            WearExerciseStatusCommand(
                workoutExerciseId = workoutExerciseId,
                exerciseId = exerciseId,
            ),
        ).toByteArray(Charsets.UTF_8)
        sendCommand(context, WearPaths.MSG_COMPLETE_EXERCISE, payload)
    }

    suspend fun reopenExercise(context: Context, workoutExerciseId: Int, exerciseId: Long) {
        val payload = WearJsonCodec.encodeExerciseStatus(
            WearExerciseStatusCommand(
                workoutExerciseId = workoutExerciseId,
                exerciseId = exerciseId,
            ),
        ).toByteArray(Charsets.UTF_8)
        sendCommand(context, WearPaths.MSG_REOPEN_EXERCISE, payload)
    }

    suspend fun finishWorkout(context: Context) {
        // Collects the tracker's metrics before sending, using the start time from the current
        // snapshot.
        val finishCommand = WearExerciseTracker.finishAndCollectMetrics(
            context = context,
            fallbackStartMs = _snapshot.value.startedAtEpochMs,
        )
        val payload = WearJsonCodec.encodeFinishWorkout(
            finishCommand,
        ).toByteArray(Charsets.UTF_8)
        sendCommand(context, WearPaths.MSG_FINISH_WORKOUT, payload)
    }

    private suspend fun sendCommand(context: Context, path: String, payload: ByteArray) {
        init(context)
        _busy.value = true
        _localError.value = null

        // Messages use the snapshot's language as it is at call time.
        val strings = FitlogWearStrings.forLanguage(_snapshot.value.language)
        val nodeId = findPhoneNodeId(context)
        if (nodeId == null) {
            _busy.value = false
            _localError.value = strings.phoneNotConnected
            return
        }

        // A failed send is reported with the same message as finding no phone.
        val ok = runCatching {
            Wearable.getMessageClient(context).sendMessage(nodeId, path, payload).await()
        }.isSuccess

        if (!ok) {
            _busy.value = false
            _localError.value = strings.phoneNotConnected
            return
        }

        // Wait for the phone to answer (busy cleared or a newer snapshot) before reporting a timeout.
        val oldUpdatedAt = _snapshot.value.updatedAtEpochMs
        // Polls every 150 ms, giving about 80 checks within the 12,000 ms window. A reply that
        // keeps the same updatedAtEpochMs only ends the wait through its busy reset.
        withTimeoutOrNull(12_000) {
            while (true) {
                if (!_busy.value) break
                if (_snapshot.value.updatedAtEpochMs != oldUpdatedAt) break
                delay(150)
            }
        }

        // Only applyIncomingJson clears busy during the wait, so if it is still set, no usable
        // reply came before the window closed.
        if (_busy.value) {
            _busy.value = false
            _localError.value = strings.timeoutError
        }
    }

    /**
     * Prefers reachable nodes advertising the fitlog_phone capability, nearby ones first.
     * Otherwise it falls back to any connected node, again nearby first. Lookup failures count as
     * empty sets, and the result is null when neither source has a node.
     */
    private suspend fun findPhoneNodeId(context: Context): String? {
        val capabilityNodes = runCatching {
            Wearable.getCapabilityClient(context)
                .getCapability(WearPaths.CAPABILITY_PHONE, CapabilityClient.FILTER_REACHABLE)
                .await()
                .nodes
        }.getOrDefault(emptySet())

        capabilityNodes.firstOrNull { it.isNearby }?.let { return it.id }
        capabilityNodes.firstOrNull()?.let { return it.id }

        val connectedNodes = runCatching {
            Wearable.getNodeClient(context).connectedNodes.await()
        }.getOrDefault(emptyList())

        return connectedNodes.firstOrNull { it.isNearby }?.id
            ?: connectedNodes.firstOrNull()?.id
    }
}
