/*
 * Maps a list index to a lazy-list item key by applying key to items[index].
 */
package app.evnolin.fitlog.wear

internal class ActiveOverviewItemKey1(private val key: (Any?) -> Any?,
                                      private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int) = key(items[index])
}
