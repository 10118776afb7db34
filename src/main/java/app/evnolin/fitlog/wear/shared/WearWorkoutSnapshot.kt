/*
 * Whole workout state as one immutable value; every field has a default, so WearWorkoutSnapshot()
 * is an empty, signed-out state.
 */
package app.evnolin.fitlog.wear.shared

data class WearWorkoutSnapshot(
    val signedIn: Boolean = false,
    val language: String = "fi",
    val workoutId: Long? = null,
    val workoutStatus: String? = null,
    val startedAtEpochMs: Long? = null,
    val activeExerciseId: Long? = null,
    val exercises: List<WearWorkoutExercise> = emptyList(),
    val favorites: List<WearFavoriteExercise> = emptyList(),
    val error: String? = null,
    val updatedAtEpochMs: Long = 0L,
) {
    /**
     * True only when the id is non-null and the status is exactly "Active".
     */
    val hasActiveWorkout: Boolean
        get() = workoutId != null && workoutStatus == "Active"
}
