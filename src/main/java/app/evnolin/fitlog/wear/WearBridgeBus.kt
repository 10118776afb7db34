/*
 * Process-wide fan-out of a workout-changed signal, in which each registered callback runs in turn
 * and its exceptions are swallowed.
 */
package app.evnolin.fitlog.wear

import java.util.concurrent.CopyOnWriteArraySet

object WearBridgeBus {
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    fun register(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun unregister(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun notifyWorkoutChanged() {
        for (listener in listeners) {
            runCatching { listener.invoke() }
        }
    }
}
