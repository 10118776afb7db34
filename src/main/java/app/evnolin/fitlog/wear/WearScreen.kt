/*
 * Closed set of wear navigation destinations; the logger and weight screens carry an exercise id.
 */
package app.evnolin.fitlog.wear

sealed interface WearScreen {
    data object Overview : WearScreen
    data class ExerciseLogger(val exerciseId: Long) : WearScreen
    data class WeightAdjust(val exerciseId: Long) : WearScreen
    data object Favorites : WearScreen
    data object FinishConfirm : WearScreen
}
