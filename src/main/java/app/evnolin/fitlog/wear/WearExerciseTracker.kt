/*
 * Tracks heart rate and calories on the watch with the Health Services exercise client while the
 * phone reports an active workout, and publishes live values through metrics. syncWithWorkout and
 * finishAndCollectMetrics both run under one mutex, so start, stop and final collection never
 * interleave, and the private *Locked helpers assume that lock is held. Once registered, the
 * update callback feeds running sums, a maximum and a bounded sample list. finishAndCollectMetrics
 * reads those before stopping and resetting everything.
 */
package app.evnolin.fitlog.wear

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.health.services.client.ExerciseClient
import androidx.health.services.client.ExerciseUpdateCallback
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.Availability
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.ExerciseConfig
import androidx.health.services.client.data.ExerciseLapSummary
import androidx.health.services.client.data.ExerciseState
import androidx.health.services.client.data.ExerciseTrackedStatus
import androidx.health.services.client.data.ExerciseType
import androidx.health.services.client.data.ExerciseUpdate
import app.evnolin.fitlog.wear.shared.WearFinishWorkoutCommand
import app.evnolin.fitlog.wear.shared.WearHeartRateSample
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.roundToInt

object WearExerciseTracker {

    /**
     * Minimum gap between stored heart-rate samples, and also between ongoing-service refreshes,
     * measured with System.currentTimeMillis.
     */
    private const val SAMPLE_INTERVAL_MS = 10_000L
    /**
     * Upper bound on the sample list; reaching it halves the list before the next add.
     */
    private const val MAX_SAMPLES = 240

    /**
     * SupervisorJob keeps one failed launch from cancelling later sync calls on this long-lived
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    private val _metrics = MutableStateFlow(LiveExerciseMetrics())
    val metrics: StateFlow<LiveExerciseMetrics> = _metrics.asStateFlow()

    /**
     * Workout the aggregates belong to; a different id makes startTrackingLocked reset them.
     */
    private var activeWorkoutId: Long? = null
    private var trackingStartedAtMs: Long? = null
    /**
     * Set before setUpdateCallback so the callback is installed once, and cleared on registration
     * failure so a later start retries.
     */
    private var callbackRegistered = false
    private var lastSampleEpochMs = 0L
    private var lastOngoingRefreshMs = 0L

    /**
     * The list, the sums below and the sample time are guarded by synchronized(samples), since the
     * callback writes them outside the mutex.
     */
    private val samples = mutableListOf<WearHeartRateSample>()
    /**
     * A max of 0 means no reading yet, so readers fall back to the published metrics.
     */
    private var hrSum = 0L
    private var hrCount = 0
    private var hrMax = 0

    /**
     * Both permissions must be granted; either one missing returns false.
     */
    fun hasSensorPermissions(context: Context): Boolean {
        val bodySensors = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BODY_SENSORS,
        ) == PackageManager.PERMISSION_GRANTED
        val activityRecognition = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACTIVITY_RECOGNITION,
        ) == PackageManager.PERMISSION_GRANTED
        return bodySensors && activityRecognition
    }

    /**
     * The work is launched on the IO scope, so callers get no result, and later calls wait on the
     * mutex.
     */
    fun syncWithWorkout(context: Context, snapshot: WearWorkoutSnapshot) {
        val appContext = context.applicationContext
        scope.launch {
            mutex.withLock {
                if (snapshot.hasActiveWorkout) {
                    val workoutId = snapshot.workoutId
                    // Without permissions only the flag is raised; isTracking and any running
                    // exercise are left untouched.
                    if (!hasSensorPermissions(appContext)) {
                        _metrics.value = _metrics.value.copy(missingPermissions = true)
                        return@withLock
                    }
                    // Starts when not tracking or when the phone switched workouts, so a repeated
                    // snapshot for the same workout does nothing.
                    if (!_metrics.value.isTracking || activeWorkoutId != workoutId) {
                        startTrackingLocked(
                            context = appContext,
                            workoutId = workoutId,
                            fallbackStartMs = snapshot.startedAtEpochMs,
                        )
                    }
                } else if (_metrics.value.isTracking || activeWorkoutId != null) {
                    // An inactive snapshot stops only if tracking is on or a workout id is still
                    // held, avoiding needless client calls.
                    stopTrackingLocked(appContext)
                }
            }
        }
    }

    /**
     * Stops the HealthServices exercise and returns the final aggregates.
     */
    suspend fun finishAndCollectMetrics(
        context: Context,
        fallbackStartMs: Long?,
    ): WearFinishWorkoutCommand = mutex.withLock {
        val appContext = context.applicationContext
        val endMs = System.currentTimeMillis()
        // The start time recorded when tracking began wins, and the caller's fallback applies only
        // if tracking never started.
        val startMs = trackingStartedAtMs ?: fallbackStartMs
        val summary = _metrics.value
        val samplesCopy: List<WearHeartRateSample>
        val avgHr: Int?
        val maxHr: Int?
        synchronized(samples) {
            // Copied now because stopTrackingLocked clears the list below.
            samplesCopy = samples.toList()

            // Average of raw readings, e.g. 120, 130 and 140 give 390 over 3, so 130; with no
            // readings the published value is used.
            avgHr = if (hrCount > 0) {
                (hrSum.toDouble() / hrCount).roundToInt()
            } else {
                summary.avgHeartRateBpm
            }
            maxHr = if (hrMax > 0) hrMax else summary.maxHeartRateBpm
        }
        // A zero or negative calorie total is reported as null.
        val calories = summary.totalCalories?.takeIf { it > 0.0 }

        // Stopping resets aggregates and metrics, so every value above must be read first.
        stopTrackingLocked(appContext)

        WearFinishWorkoutCommand(
            startedAtEpochMs = startMs,
            endedAtEpochMs = endMs,
            totalCalories = calories,
            avgHeartRateBpm = avgHr,
            maxHeartRateBpm = maxHr,
            heartRateSamples = samplesCopy,
        )
    }

    private suspend fun startTrackingLocked(
        context: Context,
        workoutId: Long?,
        fallbackStartMs: Long?,
    ) {
        val client = HealthServices.getClient(context).exerciseClient
        // A failed query is treated as no current exercise.
        val currentExercise = runCatching { client.getCurrentExerciseInfoAsync().await() }.getOrNull()
        if (currentExercise?.exerciseTrackedStatus == ExerciseTrackedStatus.OTHER_APP_IN_PROGRESS) {
            // Another app already owns an exercise; avoid hijacking.
            return
        }

        // Missing capabilities end the start quietly, leaving isTracking false.
        val capabilities = runCatching { client.getCapabilitiesAsync().await() }.getOrNull() ?: return
        // Prefer strength / weights types for the lifting use-case; fall back to WORKOUT.
        val preferredTypes = listOf(
            ExerciseType.STRENGTH_TRAINING,
            ExerciseType.WEIGHTLIFTING,
            ExerciseType.WORKOUT,
        )
        // The first type in list order that the device supports wins; with none, nothing starts.
        val exerciseType = preferredTypes.firstOrNull { supported ->
            capabilities.supportedExerciseTypes.contains(supported)
        } ?: return

        val typeCapabilities = capabilities.getExerciseTypeCapabilities(exerciseType)
        val dataTypes = mutableSetOf<DataType<*, *>>()
        if (typeCapabilities.supportedDataTypes.contains(DataType.HEART_RATE_BPM)) {
            dataTypes.add(DataType.HEART_RATE_BPM)
        }
        if (typeCapabilities.supportedDataTypes.contains(DataType.CALORIES_TOTAL)) {
            dataTypes.add(DataType.CALORIES_TOTAL)
        }
        // Only data types the chosen exercise type supports are requested; if neither is available
        // there is nothing to track.
        if (dataTypes.isEmpty()) return

        // A restart for the same workout id keeps its sums and samples; a new id starts from zero
        // and takes the phone's start time when given.
        if (activeWorkoutId != workoutId) {
            resetAggregates()
            activeWorkoutId = workoutId
            trackingStartedAtMs = fallbackStartMs ?: System.currentTimeMillis()
        }

        // Registered before the status check, so an exercise already running also delivers updates
        // here.
        registerCallbackIfNeeded(context, client)

        // Our own exercise is already running; just reflect it in the UI.
        if (currentExercise?.exerciseTrackedStatus == ExerciseTrackedStatus.OWNED_EXERCISE_IN_PROGRESS) {
            _metrics.value = _metrics.value.copy(isTracking = true, missingPermissions = false)
            return
        }

        val config = ExerciseConfig.builder(exerciseType)
            .setDataTypes(dataTypes)
            .setIsAutoPauseAndResumeEnabled(false)
            .setIsGpsEnabled(false)
            .build()

        val started = runCatching { client.startExerciseAsync(config).await() }
        if (started.isFailure) {
            // Keep UI in "not tracking" state.
            return
        }

        _metrics.value = _metrics.value.copy(isTracking = true, missingPermissions = false)
    }

    private suspend fun stopTrackingLocked(context: Context) {
        val client = HealthServices.getClient(context).exerciseClient
        // An unreadable status counts as not owned, so no end call is made, but local state is
        // still reset.
        val current = runCatching { client.getCurrentExerciseInfoAsync().await() }.getOrNull()
        // Only end an exercise this app owns.
        if (current?.exerciseTrackedStatus == ExerciseTrackedStatus.OWNED_EXERCISE_IN_PROGRESS) {
            runCatching { client.endExerciseAsync().await() }
        }
        activeWorkoutId = null
        trackingStartedAtMs = null
        resetAggregates()
        _metrics.value = LiveExerciseMetrics()
    }

    private fun registerCallbackIfNeeded(context: Context, client: ExerciseClient) {
        if (callbackRegistered) return
        callbackRegistered = true
        val appContext = context.applicationContext
        client.setUpdateCallback(object : ExerciseUpdateCallback {
            override fun onExerciseUpdateReceived(update: ExerciseUpdate) {
                val state = update.exerciseStateInfo.state
                // Updates while ending or ended are ignored, so they cannot set isTracking back to
                // true after a stop.
                if (state == ExerciseState.ENDED || state == ExerciseState.ENDING) {
                    return
                }
                val metrics = update.latestMetrics
                // Only the newest heart-rate point in each update is used, rounded to whole bpm.
                val hr = metrics.getData(DataType.HEART_RATE_BPM).lastOrNull()?.value?.toDouble()
                    ?.roundToInt()
                // Readings outside 30 to 240 bpm are dropped, not clamped, so they touch neither
                // the sums nor currentHeartRateBpm.
                val hrInRange = hr?.takeIf { it in 30..240 }
                // A negative calorie total is ignored and the last good total is kept.
                val calories = metrics.getData(DataType.CALORIES_TOTAL)?.total?.takeIf { it >= 0.0 }
                val now = System.currentTimeMillis()

                // Every accepted reading feeds the average and max, but at most one per interval
                // is stored as a sample.
                synchronized(samples) {
                    if (hrInRange != null) {
                        hrSum += hrInRange
                        hrCount++
                        if (hrInRange > hrMax) hrMax = hrInRange
                        // lastSampleEpochMs starts at 0, so the first accepted reading after a
                        // reset is always stored.
                        if (now - lastSampleEpochMs >= SAMPLE_INTERVAL_MS) {
                            lastSampleEpochMs = now
                            if (samples.size >= MAX_SAMPLES) {
                                // Drop every other sample to keep the list bounded while preserving shape.
                                val reduced = samples.filterIndexed { idx, _ -> idx % 2 == 0 }
                                // With 240 entries, the even indices 0 to 238 remain, 120 in all,
                                // and the new sample makes 121, so the list never exceeds 240.
                                samples.clear()
                                samples.addAll(reduced)
                            }
                            samples.add(WearHeartRateSample(now, hrInRange))
                        }
                    }

                    // Fields without a new value keep their previous published value, so a missed
                    // reading does not blank the display.
                    val current = _metrics.value
                    _metrics.value = current.copy(
                        isTracking = true,
                        currentHeartRateBpm = hrInRange ?: current.currentHeartRateBpm,
                        avgHeartRateBpm = if (hrCount > 0) {
                            (hrSum.toDouble() / hrCount).roundToInt()
                        } else {
                            current.avgHeartRateBpm
                        },
                        maxHeartRateBpm = if (hrMax > 0) hrMax else current.maxHeartRateBpm,
                        totalCalories = calories ?: current.totalCalories,
                        missingPermissions = false,
                    )
                }

                // Pushes the current snapshot to the ongoing service at most once per interval,
                // throttled apart from sampling.
                if (now - lastOngoingRefreshMs >= SAMPLE_INTERVAL_MS) {
                    lastOngoingRefreshMs = now
                    WorkoutOngoingService.sync(appContext, WearStateRepository.snapshot.value)
                }
            }

            override fun onLapSummaryReceived(lapSummary: ExerciseLapSummary) {
                // Laps are not tracked.
            }

            override fun onRegistered() {
                // No-op
            }

            override fun onRegistrationFailed(throwable: Throwable) {
                // Lets the next registerCallbackIfNeeded call try again.
                callbackRegistered = false
            }

            override fun onAvailabilityChanged(
                dataType: DataType<*, *>,
                availability: Availability,
            ) {
                // Availability changes are ignored.
            }
        })
    }

    /**
     * Zeroing both timestamps makes the next reading be sampled and trigger an ongoing refresh at
     * once.
     */
    private fun resetAggregates() {
        lastOngoingRefreshMs = 0L
        synchronized(samples) {
            lastSampleEpochMs = 0L
            hrSum = 0L
            hrCount = 0
            hrMax = 0
            samples.clear()
        }
    }
}
