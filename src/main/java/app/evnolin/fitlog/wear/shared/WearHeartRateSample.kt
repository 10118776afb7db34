/*
 * One heart-rate reading taken on the watch during a workout.
 */
package app.evnolin.fitlog.wear.shared

data class WearHeartRateSample(
    val epochMs: Long,
    val bpm: Int,
)
