/*
 * Logs one set from the draft weight and rep states through WearStateRepository, then shows the
 * set-logged toast.
 */
package app.evnolin.fitlog.wear

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal suspend fun logSetAction(
    context: Context,
    workoutExId: Int,
    exId: Long,
    exercise: WearWorkoutExercise?,
    strings: FitlogWearStrings,
    draftWeightKg: MutableDoubleState,
    draftReps: MutableIntState,
) {
    // Values the exercise does not track are logged as zero.
    val weightKg = if (exercise?.trackWeight == false) 0.0 else draftWeightKg.doubleValue
    // A null exercise counts as tracking both values, so the draft weight and reps are logged
    // unchanged.
    val repetitions = if (exercise?.trackRepetitions == false) 0 else draftReps.intValue
    WearStateRepository.logSet(context, workoutExId, exId, weightKg, repetitions)
    WearStateRepository.setToast(strings.setLogged)
}
