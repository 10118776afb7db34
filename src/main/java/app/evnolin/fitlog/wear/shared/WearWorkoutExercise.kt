/*
 * One workout exercise and its sets; both tracking flags default to true, and suggestions default
 * to null when absent.
 */
package app.evnolin.fitlog.wear.shared

data class WearWorkoutExercise(
    val id: Int,
    val exerciseId: Long,
    val name: String,
    val status: String,
    val trackWeight: Boolean = true,
    val trackRepetitions: Boolean = true,
    val suggestedWeightKg: Double? = null,
    val suggestedRepetitions: Int? = null,
    val sets: List<WearWorkoutSet> = emptyList(),
)
