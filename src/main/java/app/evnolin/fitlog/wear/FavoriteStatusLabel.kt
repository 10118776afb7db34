/*
 * Draws an 11sp text label inside a row and chooses its color from the status of the matching
 * exercise.
 */
package app.evnolin.fitlog.wear

import androidx.compose.ui.unit.sp

import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal class FavoriteStatusLabel(private val existing: WearWorkoutExercise?,
                                   private val text: String) {
  @androidx.compose.runtime.Composable
  operator
  fun invoke(rowScope: androidx.compose.foundation.layout.RowScope) {
    androidx.wear.compose.material.Text(text = text,
        color = if (existing?.status ==
            "Active") Emerald else TextSecondary,
        fontSize = 11.sp)
  }
}
