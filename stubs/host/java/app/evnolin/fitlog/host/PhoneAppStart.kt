/*
 * START of the phone app under Robolectric, its host here (README: "Start"): starts the workout API
 * stand-in on a free port of this machine and the phone's bridge activity, and prints which plugins
 * the bridge loaded.
 */
package app.evnolin.fitlog.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneAppStart {
    @Test
    fun start() {
        WorkoutApiServer(token = java.util.UUID.randomUUID().toString()).use { api ->
            PhoneHost().use { phone ->
                println("Workout API stand-in: ${api.baseUrl}")
                println("Bridge started ${phone.activity.javaClass.name}; plugins loaded: ${phone.pluginNames.joinToString()}")
            }
        }
    }
}
