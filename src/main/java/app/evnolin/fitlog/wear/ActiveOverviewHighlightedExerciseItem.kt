/*
 * Renders one entry of a scaling lazy list as a summary chip for the exercise at the given index.
 * Unlike ActiveOverviewExerciseItem, this one passes highlight = true.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal class ActiveOverviewHighlightedExerciseItem(private val items:
                                                     List<WearWorkoutExercise>,
                                                     private val strings:
                                                     FitlogWearStrings,
                                                     private val onOpenExercise:
                                                     (WearWorkoutExercise) -> Unit) {
  @androidx.compose.runtime.Composable
  operator
  fun invoke(scope: androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope,
             index: Int) {
    // The index must lie within items, or the list lookup throws.
    val exercise = items[index]
    // Keying remember on the callback and the exercise reuses one OpenExerciseAction until
    // either changes.
    val openExerciseAction = androidx.compose.runtime.remember(onOpenExercise,
        exercise) { OpenExerciseAction(onOpenExercise, exercise) }
    ExerciseSummaryChip(exercise, strings,
        highlight = true,
        onClick = openExerciseAction)
  }
}
