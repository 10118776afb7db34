/*
 * Asks WearStateRepository to request a sync, passing along the context.
 */
package app.evnolin.fitlog.wear

import android.content.Context

internal suspend fun requestSyncAction(context: Context) {
    WearStateRepository.requestSync(context)
}
