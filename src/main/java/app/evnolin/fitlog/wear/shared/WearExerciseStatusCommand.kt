/*
 * Names the workout exercise that a complete or reopen request applies to.
 */
package app.evnolin.fitlog.wear.shared

data class WearExerciseStatusCommand(
    val workoutExerciseId: Int,
    val exerciseId: Long,
)
