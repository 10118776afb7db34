/*
 * Turns one favorite into a no-argument click handler that passes only that favorite's id to the
 * select callback.
 */
package app.evnolin.fitlog.wear

import app.evnolin.fitlog.wear.shared.WearFavoriteExercise

internal class FavoriteSelectAction(private val onSelectFavorite: (Long) -> Unit,
                                    private val fav: WearFavoriteExercise) : () -> Unit {
  override fun invoke() = onSelectFavorite(fav.id)
}
