/*
 * Starts a workout by delegating to WearStateRepository with the context.
 */
package app.evnolin.fitlog.wear

import android.content.Context

internal suspend fun startWorkoutAction(context: Context) {
    WearStateRepository.startWorkout(context)
}
