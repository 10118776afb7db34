/*
 * One exercise the watch can pick from its favorites list; both tracking flags default to true.
 */
package app.evnolin.fitlog.wear.shared

data class WearFavoriteExercise(
    val id: Long,
    val name: String,
    val trackWeight: Boolean = true,
    val trackRepetitions: Boolean = true,
)
