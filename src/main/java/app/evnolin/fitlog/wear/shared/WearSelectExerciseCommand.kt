/*
 * Carries the one exercise id that a select-exercise request needs.
 */
package app.evnolin.fitlog.wear.shared

data class WearSelectExerciseCommand(
    val exerciseId: Long,
)
