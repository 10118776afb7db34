/*
 * Reopens an exercise through WearStateRepository, passing both the entry's own id and its
 * exerciseId from the given entry.
 */
package app.evnolin.fitlog.wear

import android.content.Context

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal suspend fun reopenExerciseAction(context: Context, exercise: WearWorkoutExercise) {
    WearStateRepository.reopenExercise(context, exercise.id, exercise.exerciseId)
}
