/*
 * Asks the phone to log one set on a workout exercise.
 */
package app.evnolin.fitlog.wear.shared

data class WearLogSetCommand(
    val workoutExerciseId: Int,
    val exerciseId: Long,
    val weightKg: Double,
    val repetitions: Int,
)
