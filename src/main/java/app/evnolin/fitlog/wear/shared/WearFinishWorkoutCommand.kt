/*
 * Carries the watch's measurements when it finishes a workout; every field has a default, so
 * WearFinishWorkoutCommand() finishes with no measurements.
 */
package app.evnolin.fitlog.wear.shared

data class WearFinishWorkoutCommand(
    val startedAtEpochMs: Long? = null,
    val endedAtEpochMs: Long? = null,
    val totalCalories: Double? = null,
    val avgHeartRateBpm: Int? = null,
    val maxHeartRateBpm: Int? = null,
    val heartRateSamples: List<WearHeartRateSample> = emptyList(),
)
