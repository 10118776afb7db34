/*
 * Pairs a single exercise with the open callback; ActiveOverviewExerciseItem6 creates it as the
 * click handler for an unhighlighted summary chip.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

// Wraps an exercise + the open callback as a lambda for remember{}.
internal class OpenExerciseAction6(private val
                                   onOpenExercise: (WearWorkoutExercise) -> Unit,
                                   private val
                                   exercise: WearWorkoutExercise) : () -> Unit {
  /**
   * Forwards the exact exercise captured at construction every time the handler runs.
   */
  override fun invoke() = onOpenExercise(exercise)
}
