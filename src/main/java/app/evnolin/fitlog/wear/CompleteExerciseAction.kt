/*
 * Marks a workout exercise complete through WearStateRepository, using both of its ids.
 */
package app.evnolin.fitlog.wear

import android.content.Context

internal suspend fun completeExerciseAction(context: Context, workoutExId: Int, exId: Long) {
    WearStateRepository.completeExercise(context, workoutExId, exId)
}
