/*
 * Receives messages from a paired watch and maps each message path to one call on
 * FitlogWearApiClient, which returns a workout snapshot. The snapshot is then published back to
 * the node that sent the message. Paths other than sync also notify WearBridgeBus after
 * publishing. All work runs on an IO coroutine scope owned by the service, which is cancelled when
 * the service is destroyed. Unknown paths are ignored.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearJsonCodec
import app.evnolin.fitlog.wear.shared.WearPaths
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FitlogWearListenerService : WearableListenerService() {
    /**
     * SupervisorJob keeps one failed message job, for example from a bad payload, from cancelling
     * the scope for later messages, and the handler keeps its exception from crashing the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    override fun onMessageReceived(messageEvent: MessageEvent) {
        val path = messageEvent.path
        val sourcePeerId = messageEvent.sourceNodeId
        // The message bytes are read as UTF-8 JSON text before launching; paths without a command
        // ignore the text.
        val payload = String(messageEvent.data, Charsets.UTF_8)
        scope.launch {
            // A new client is created for each message.
            val client = FitlogWearApiClient(applicationContext)
            // Every path except a plain sync changes the workout state.
            var shouldNotify = false
            val snapshot: WearWorkoutSnapshot = when (path) {
                WearPaths.MSG_SYNC -> client.fetchSnapshot()
                WearPaths.MSG_START_WORKOUT -> {
                    shouldNotify = true
                    client.startWorkout()
                }
                WearPaths.MSG_FINISH_WORKOUT -> {
                    shouldNotify = true
                    // If decoding throws, only this job fails, and nothing is published or
                    // notified.
                    val command = WearJsonCodec.decodeFinishWorkout(payload)
                    client.finishWorkout(command).also {
                        // The Health Connect write uses the same decoded command and runs only
                        // after finishWorkout has returned.
                        WearHealthConnectWriter.writeWorkout(applicationContext, command)
                    }
                }
                WearPaths.MSG_SELECT_EXERCISE -> {
                    shouldNotify = true
                    client.selectExercise(WearJsonCodec.decodeSelectExercise(payload).exerciseId)
                }
                WearPaths.MSG_REOPEN_EXERCISE -> {
                    shouldNotify = true
                    val command = WearJsonCodec.decodeExerciseStatus(payload)
                    client.setExerciseStatus(command.workoutExerciseId, command.exerciseId, completed = false)
                }
                WearPaths.MSG_COMPLETE_EXERCISE -> {
                    shouldNotify = true
                    val command = WearJsonCodec.decodeExerciseStatus(payload)
                    client.setExerciseStatus(command.workoutExerciseId, command.exerciseId, completed = true)
                }
                WearPaths.MSG_LOG_SET -> {
                    shouldNotify = true
                    val command = WearJsonCodec.decodeLogSet(payload)
                    client.logSet(
                        workoutExerciseId = command.workoutExerciseId,
                        exerciseId = command.exerciseId,
                        weightKg = command.weightKg,
                        repetitions = command.repetitions,
                    )
                }
                else -> return@launch
            }
            // The reply goes to the sending node, so a sync request also gets the current snapshot
            // back.
            WearStatePublisher.publish(applicationContext, snapshot, sourcePeerId)
            if (shouldNotify) {
                // Runs only after the snapshot has been published.
                WearBridgeBus.notifyWorkoutChanged()
            }
        }
    }

    override fun onDestroy() {
        // Cancels any message jobs still running before the service shuts down.
        scope.cancel()
        super.onDestroy()
    }
}
