/*
 * HOST PART for the watch app under Robolectric, which stands in for both devices: it starts the
 * Data Layer's listener services the way Play services would (the phone's FitlogWearListenerService
 * and the watch's WearStateListenerService) and the watch's MainActivity, and lets the main
 * looper's clock run, as a device's does, so that the app's delayed work goes on.
 */
package app.evnolin.fitlog.host

import android.app.Service
import android.os.Looper
import app.evnolin.fitlog.wear.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

class WatchHost : AutoCloseable {
    private val services = mutableMapOf<Class<*>, ServiceController<*>>()
    private var watch: ActivityController<MainActivity>? = null

    fun <T : Service> start(type: Class<T>): T {
        val controller = Robolectric.buildService(type).create()
        services[type] = controller
        return controller.get()
    }

    fun stop(type: Class<out Service>) {
        services.remove(type)?.destroy()
    }

    fun launchWatch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { watch = it }.get()

    /** Runs the main looper for that long, as time passes on a device. */
    fun runFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    override fun close() {
        watch?.pause()?.stop()?.destroy()
        services.values.forEach { it.destroy() }
    }
}
