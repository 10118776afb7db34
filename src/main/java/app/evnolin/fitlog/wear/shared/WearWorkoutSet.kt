/*
 * One logged set; completed defaults to true when left out.
 */
package app.evnolin.fitlog.wear.shared

data class WearWorkoutSet(
    val id: Int,
    val weightKg: Double,
    val repetitions: Int,
    val completed: Boolean = true,
)
