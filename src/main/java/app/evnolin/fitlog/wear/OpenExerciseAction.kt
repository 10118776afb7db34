/*
 * Pairs a single exercise with the open callback; the active overview's exercise items create it
 * as the click handler for a summary chip.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

// Wraps an exercise + the open callback as a lambda for remember{}.
internal class OpenExerciseAction(private val
                                  onOpenExercise: (WearWorkoutExercise) -> Unit,
                                  private val
                                  exercise: WearWorkoutExercise) : () -> Unit {
  /**
   * Forwards the exact exercise captured at construction every time the handler runs.
   */
  override fun invoke() = onOpenExercise(exercise)
}
