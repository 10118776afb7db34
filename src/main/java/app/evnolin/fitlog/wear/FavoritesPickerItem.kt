/*
 * Renders one favorite exercise as a full-width chip in a scaling lazy list, invoked with an index
 * into items. The favorite's id is looked up in existingByExId to build an optional status line.
 * Tapping the chip passes the favorite to onSelectFavorite unless busy disables it.
 */
package app.evnolin.fitlog.wear

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults

import app.evnolin.fitlog.wear.shared.WearFavoriteExercise
import app.evnolin.fitlog.wear.shared.WearWorkoutExercise

internal class FavoritesPickerItem(
    private val items: List<WearFavoriteExercise>,
    private val existingByExId: Map<Long, WearWorkoutExercise>,
    private val strings: FitlogWearStrings,
    private val busy: Boolean,
    private val onSelectFavorite: (WearFavoriteExercise) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope, index: Int) {
        val favorite = items[index]
        val existing = existingByExId[favorite.id]
        // Only "Active" and "Completed" produce a label. For example, an active entry with 3 sets
        // reads as activeLabel · 3 setsShort. Any other status, or no matching entry, gives null,
        // and the chip then has no secondary label.
        val statusLabel = when (existing?.status) {
            "Active" -> "${strings.activeLabel} · ${existing.sets.size} ${strings.setsShort}"
            "Completed" -> "✓ ${existing.sets.size} ${strings.setsShort}"
            else -> null
        }
        // The click lambda is remembered, keyed on the callback and the favorite, so it is rebuilt
        // only when either of them changes.
        Chip(
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(onSelectFavorite, favorite) { { onSelectFavorite(favorite) } },
            enabled = !busy,
            label = {
                FavoriteTitleLabel(favorite)(this)
            },
            secondaryLabel = statusLabel?.let {
                { FavoriteStatusLabel(existing, it)(this) }
            },
            colors = ChipDefaults.secondaryChipColors(backgroundColor = SurfaceCard),
        )
    }
}
