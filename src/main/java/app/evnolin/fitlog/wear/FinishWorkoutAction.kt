/*
 * Finishes the workout by delegating to WearStateRepository with the context.
 */
package app.evnolin.fitlog.wear

import android.content.Context

internal suspend fun finishWorkoutAction(context: Context) {
    WearStateRepository.finishWorkout(context)
}
