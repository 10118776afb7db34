/*
 * Renders one entry of a scaling lazy list by taking the exercise at the given index and showing
 * it as a summary chip, highlighted for the active list. A click on that chip opens the same
 * exercise.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal class ActiveOverviewExerciseItem(private val items:
                                          List<WearWorkoutExercise>,
                                          private val strings:
                                          FitlogWearStrings,
                                          private val highlight: Boolean,
                                          private val onOpenExercise:
                                          (WearWorkoutExercise) -> Unit) {
  @androidx.compose.runtime.Composable
  operator
  fun invoke(scope: androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope,
             index: Int) {
    // The index must lie within items, or the list lookup throws.
    val exercise = items[index]
    // Keying remember on both the callback and the exercise keeps one OpenExerciseAction across
    // recompositions and builds a new one only when either changes.
    val openExerciseAction = androidx.compose.runtime.remember(onOpenExercise,
        exercise) { OpenExerciseAction(onOpenExercise, exercise) }
    ExerciseSummaryChip(exercise, strings,
        highlight = highlight,
        onClick = openExerciseAction)
  }
}
