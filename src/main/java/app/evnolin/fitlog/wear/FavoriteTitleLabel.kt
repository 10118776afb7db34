/*
 * Shows a favorite's name as medium-weight text in the content slot of a chip.
 */
package app.evnolin.fitlog.wear

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.evnolin.fitlog.wear.shared.WearFavoriteExercise

internal class FavoriteTitleLabel(private val fav: WearFavoriteExercise) {
  @androidx.compose.runtime.Composable
  operator
  fun invoke(chipScope: androidx.compose.foundation.layout.RowScope) {
    androidx.wear.compose.material.Text(text = fav.name,
        fontWeight = FontWeight.Medium,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis)
  }
}
