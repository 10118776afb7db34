/*
 * Maps a list index to a lazy-list item key by applying key to items[index].
 */
package app.evnolin.fitlog.wear

internal class ListItemKey<T>(private val key: (T) -> Any,
                              private val items: List<T>) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
