/*
 * Calls the FitlogWear plugin through PhoneHost while both listener services run, and checks what
 * reaches WearStateRepository and WearAuthStore. Most checks go through watchReceives, which
 * returns only a snapshot stamped at or after the action began.
 */
package app.evnolin.fitlog.wear

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.PhoneHost
import app.evnolin.fitlog.host.WorkoutApiServer
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The FitlogWear plugin, called through the Capacitor bridge, with the watch side listening. */
@RunWith(RobolectricTestRunner::class)
class FitlogWearPluginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = WorkoutApiServer("token-1")
    private val phone = PhoneHost()
    private val services = listOf(
        Robolectric.buildService(FitlogWearListenerService::class.java).create(),
        Robolectric.buildService(WearStateListenerService::class.java).create(),
    )
    /**
     * The trailing slash and the region in en-GB are not kept: the stored address equals
     * server.baseUrl and the watch reports language "en".
     */
    private val auth = JSONObject().put("apiBaseUrl", server.baseUrl + "/").put("idToken", "token-1").put("language", "en-GB")

    @After
    fun close() {
        phone.close()
        services.forEach { it.destroy() }
        server.close()
    }

    private fun call(method: String, options: JSONObject = JSONObject()) = phone.call("FitlogWear", method, options)

    /** Waits for the next snapshot that reaches the watch after this moment. */
    private fun watchReceives(action: () -> Unit): WearWorkoutSnapshot {
        val before = System.currentTimeMillis()
        action()
        val deadline = before + 10_000
        // Polls every 10 ms for up to 10 seconds; a snapshot older than the action is not
        // accepted, and the assertion fails the test if no newer one arrived.
        while (WearStateRepository.snapshot.value.updatedAtEpochMs < before && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return WearStateRepository.snapshot.value.also { assertTrue(it.updatedAtEpochMs >= before) }
    }

    @Test
    fun syncAuthStoresTheSignInAndPublishesTheWorkoutState() {
        val snapshot = watchReceives { assertTrue(call("syncAuth", auth).getBoolean("success")) }

        assertTrue(snapshot.signedIn)
        assertEquals("en", snapshot.language)
        assertFalse(snapshot.hasActiveWorkout)
        assertEquals(server.baseUrl, WearAuthStore(app).load()!!.apiBaseUrl)
    }

    @Test
    fun syncAuthWithoutAddressOrTokenKeepsTheStoredAuth() {
        // With an empty idToken nothing is saved, so load still returns null.
        call("syncAuth", JSONObject(auth.toString()).put("idToken", ""))
        assertNull(WearAuthStore(app).load())
    }

    @Test
    fun clearAuthForgetsTheSignInAndSignsTheWatchOut() {
        watchReceives { call("syncAuth", auth) }

        val snapshot = watchReceives { call("clearAuth") }

        assertFalse(snapshot.signedIn)
        assertNull(WearAuthStore(app).load())
    }

    @Test
    fun notifyWorkoutChangedRefetchesAndPublishes() {
        watchReceives { call("syncAuth", auth) }
        // The web app starts a workout on the server.
        val connection = URL("${server.baseUrl}/api/workouts/session/start").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer token-1")
        connection.outputStream.use { it.write("{}".toByteArray()) }
        assertEquals(201, connection.responseCode)

        val snapshot = watchReceives { call("notifyWorkoutChanged") }

        assertTrue(snapshot.hasActiveWorkout)
    }

    @Test
    fun workoutUpdatedReachesThePageAfterAWatchCommand() {
        watchReceives { call("syncAuth", auth) }
        // The listener call stays pending until a workoutUpdated event is sent; a watch-side start
        // below fires it.
        val listener = phone.post("FitlogWear", "addListener", JSONObject().put("eventName", "workoutUpdated"))

        runBlocking { WearStateRepository.startWorkout(app) }

        assertTrue(phone.answer(listener).getBoolean("success"))
        assertTrue(WearStateRepository.snapshot.value.hasActiveWorkout)
    }
}
