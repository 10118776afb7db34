/*
 * STAND-IN for Health Services on Wear OS (androidx.health.services.client), which is not served
 * and needs the watch's sensors. Only the members this project calls. It reports the exercise
 * types and data types of a watch with a heart-rate sensor, keeps whether an exercise is running
 * and which app owns it, starts and ends it, and hands the registered callback the heart-rate
 * readings and calorie total that the host feeds in with feed(), as the sensors would.
 */
package androidx.health.services.client

import android.content.Context
import androidx.health.services.client.data.CumulativeDataPoint
import androidx.health.services.client.data.DataPointContainer
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseCapabilities
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseInfo
import androidx.health.services.client.data.ExerciseState
import androidx.health.services.client.data.ExerciseStateInfo
import androidx.health.services.client.data.ExerciseTrackedStatus
import androidx.health.services.client.data.ExerciseType
import androidx.health.services.client.data.ExerciseTypeCapabilities
import androidx.health.services.client.data.ExerciseUpdate
import androidx.health.services.client.data.SampleDataPoint
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** One service for the whole process, as on a watch, where it outlives the app's clients. */
object HealthServices {
    private val client = HealthServicesClient()

    fun getClient(context: Context): HealthServicesClient = client
}

class HealthServicesClient internal constructor() {
    val exerciseClient = ExerciseClient()
}

class ExerciseClient internal constructor() {
    private val capabilities = ExerciseCapabilities(
        listOf(ExerciseType.STRENGTH_TRAINING, ExerciseType.WEIGHTLIFTING, ExerciseType.WORKOUT)
            .associateWith { ExerciseTypeCapabilities(setOf(DataType.HEART_RATE_BPM, DataType.CALORIES_TOTAL)) },
    )
    private var callback: ExerciseUpdateCallback? = null

    /** Who runs an exercise now; the host sets OTHER_APP_IN_PROGRESS for another app's exercise. */
    @Volatile
    var trackedStatus = ExerciseTrackedStatus.NO_EXERCISE_IN_PROGRESS

    /** The configuration of this app's running exercise, or null. */
    @Volatile
    var config: ExerciseConfig? = null
        private set

    fun getCapabilitiesAsync(): ListenableFuture<ExerciseCapabilities> = Futures.immediateFuture(capabilities)

    fun getCurrentExerciseInfoAsync(): ListenableFuture<ExerciseInfo> =
        Futures.immediateFuture(ExerciseInfo(trackedStatus))

    fun startExerciseAsync(configuration: ExerciseConfig): ListenableFuture<Void?> {
        if (trackedStatus == ExerciseTrackedStatus.OTHER_APP_IN_PROGRESS) {
            return Futures.immediateFailedFuture(IllegalStateException("Another app's exercise is in progress"))
        }
        config = configuration
        trackedStatus = ExerciseTrackedStatus.OWNED_EXERCISE_IN_PROGRESS
        return Futures.immediateFuture(null)
    }

    fun endExerciseAsync(): ListenableFuture<Void?> {
        if (trackedStatus == ExerciseTrackedStatus.OWNED_EXERCISE_IN_PROGRESS) {
            config = null
            trackedStatus = ExerciseTrackedStatus.NO_EXERCISE_IN_PROGRESS
            callback?.onExerciseUpdateReceived(ExerciseUpdate(ExerciseStateInfo(ExerciseState.ENDED), DataPointContainer(emptyList(), null)))
        }
        return Futures.immediateFuture(null)
    }

    fun setUpdateCallback(callback: ExerciseUpdateCallback) {
        this.callback = callback
        callback.onRegistered()
    }

    /**
     * The sensors' part: one update with a heart-rate reading and the calorie total so far, for
     * the data types that the running exercise asked for. Returns false when no exercise of this
     * app runs.
     */
    fun feed(heartRateBpm: Double?, caloriesTotal: Double?): Boolean {
        val types = config?.dataTypes ?: return false
        val heartRate = heartRateBpm?.takeIf { DataType.HEART_RATE_BPM in types }?.let { listOf(SampleDataPoint(it)) }.orEmpty()
        val calories = caloriesTotal?.takeIf { DataType.CALORIES_TOTAL in types }?.let { CumulativeDataPoint(it) }
        callback?.onExerciseUpdateReceived(
            ExerciseUpdate(ExerciseStateInfo(ExerciseState.ACTIVE), DataPointContainer(heartRate, calories)),
        )
        return true
    }
}

interface ExerciseUpdateCallback {
    fun onExerciseUpdateReceived(update: ExerciseUpdate)

    fun onLapSummaryReceived(lapSummary: androidx.health.services.client.data.ExerciseLapSummary)

    fun onRegistered()

    fun onRegistrationFailed(throwable: Throwable)

    fun onAvailabilityChanged(dataType: DataType<*, *>, availability: androidx.health.services.client.data.Availability)
}
