/*
 * Binds one exercise to the open callback so a chip can take a plain no-argument click handler;
 * ActiveOverviewExerciseItem12 uses it for highlighted chips.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

// Wraps an exercise + the open callback as a lambda for remember{}.
internal class OpenExerciseAction12(private val
                                    onOpenExercise: (WearWorkoutExercise) -> Unit,
                                    private val
                                    exercise: WearWorkoutExercise) : () -> Unit {
  /**
   * Each call runs the stored callback again with the captured exercise; nothing is cached.
   */
  override fun invoke() = onOpenExercise(exercise)
}
