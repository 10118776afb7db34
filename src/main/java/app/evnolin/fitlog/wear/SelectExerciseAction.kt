/*
 * Selects the exercise for a favorite id through WearStateRepository.
 */
package app.evnolin.fitlog.wear

import android.content.Context

internal suspend fun selectExerciseAction(context: Context, favId: Long) {
    WearStateRepository.selectExercise(context, favId)
}
