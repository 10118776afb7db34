/*
 * Drives the watch's background services under Robolectric on a round watch screen. Each test
 * starts listener services through the host, has the phone side publish snapshots through
 * WearStatePublisher over the Data Layer, and then checks the outcome on the Compose screen
 * through WatchUi, in shared preferences, in the notification manager, on the Health Services
 * exercise client or in WearStateRepository. The host, the UI helper and the exercise client are
 * new fields for every test, while permissions are granted before each test and the host is closed
 * after it. The tests cover the state cache, an undecodable payload, the ongoing notification,
 * heart-rate and calorie tracking through a finish, the sensor permission request and another
 * app's exercise.
 */
package app.evnolin.fitlog.wear

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.ExerciseTrackedStatus
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.WatchHost
import app.evnolin.fitlog.host.WorkoutApiServer
import app.evnolin.fitlog.wear.shared.WearJsonCodec
import app.evnolin.fitlog.wear.shared.WearWorkoutExercise
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The watch's background parts: state from the phone, the ongoing notification, live heart rate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchBackgroundTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val host = WatchHost()
    private val ui = WatchUi(compose, host)
    private val exercise = HealthServices.getClient(app).exerciseClient
    /**
     * A workout started ten minutes (600_000 ms) before the test, with one active bodyweight
     * exercise whose name "Pull-up" is what the screen tests wait for.
     */
    private val active = WearWorkoutSnapshot(
        signedIn = true,
        language = "en",
        workoutId = 7L,
        workoutStatus = "Active",
        startedAtEpochMs = System.currentTimeMillis() - 600_000L,
        activeExerciseId = 4L,
        exercises = listOf(WearWorkoutExercise(id = 21, exerciseId = 4L, name = "Pull-up", status = "Active", trackWeight = false)),
        updatedAtEpochMs = 1L,
    )

    @Before
    fun grantPermissions() {
        // Granted before every test so the notification and exercise tracking can run; the
        // permission test takes BODY_SENSORS away again afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
    }

    /**
     * JUnit runs this even when a test fails, so the host is never left open for the next test.
     */
    @After
    fun close() = host.close()

    /** The phone's side: publishes a snapshot as data item and message. */
    private fun phonePublishes(snapshot: WearWorkoutSnapshot) = runBlocking { WearStatePublisher.publish(app, snapshot) }

    @Test
    fun stateFromThePhoneIsShownAndCachedForTheNextStart() {
        host.start(WearStateListenerService::class.java)
        host.launchWatch()

        phonePublishes(active)

        ui.await("Pull-up")
        // The !! fails the test at once if the listener wrote nothing under this key.
        val cached = app.getSharedPreferences("fitlog_wear_cache", Context.MODE_PRIVATE).getString("snapshot_json", null)!!
        assertEquals(active, WearJsonCodec.decodeSnapshot(cached))
        // The next start is a new process: the repository starts empty and reads its cache.
        WearStateRepository::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(WearStateRepository, false)
        // Emptying the flow means the assertion below can only pass if init reads the cache, since
        // the live value would otherwise still hold the snapshot.
        @Suppress("UNCHECKED_CAST")
        (WearStateRepository::class.java.getDeclaredField("_snapshot").apply { isAccessible = true }.get(WearStateRepository) as MutableStateFlow<WearWorkoutSnapshot>)
            .value = WearWorkoutSnapshot()
        // Runs its work again only because initialized was set back to false above.
        WearStateRepository.init(app)
        assertEquals(active, WearStateRepository.snapshot.value)
    }

    @Test
    fun resumeLoadsTheDataLayerItemAndAsksThePhoneForASync() {
        // Published while no listener ran: only the data item is kept.
        phonePublishes(active.copy(exercises = active.exercises.map { it.copy(name = "Kept dip") }))

        // No listener service was started, so the Data Layer has no connected node and the watch's
        // request for a sync cannot reach the phone.
        host.launchWatch()

        ui.await("Kept dip")
        ui.await("Phone not connected")
    }

    @Test
    fun anUndecodableStateIsIgnored() {
        host.start(WearStateListenerService::class.java)
        phonePublishes(active)

        runBlocking {
            // The node id is the listener's class name, and the payload is cut off mid-object, so
            // decoding it must fail; await returns only once the message has been handed over.
            Wearable.getMessageClient(app).sendMessage("WearStateListenerService", "/fitlog/state", "{\"signedIn\":".toByteArray()).await()
        }

        // The repository still holds the last snapshot that decoded, not an empty one.
        assertEquals(active, WearStateRepository.snapshot.value)
    }

    @Test
    fun anOngoingNotificationShowsWhileAWorkoutIsActive() {
        host.start(WearStateListenerService::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)

        phonePublishes(active)
        // Robolectric only records the start request, so the service is built from that intent and
        // its onStartCommand is run by hand.
        val request = shadowOf(app).nextStartedService
        assertEquals(WorkoutOngoingService::class.java.name, request.component!!.className)
        val service = Robolectric.buildService(WorkoutOngoingService::class.java, request).create().startCommand(0, 1)
        val shown = shadowOf(notifications).getNotification(WorkoutOngoingService.NOTIFICATION_ID)
        assertEquals("Workout active", shadowOf(shown).contentText)
        // The ongoing flag bit must be set in the notification's flags.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // A snapshot without a workout, with a newer updatedAtEpochMs of 2, must stop the ongoing
        // service.
        phonePublishes(active.copy(workoutId = null, workoutStatus = null, exercises = emptyList(), updatedAtEpochMs = 2L))
        assertEquals(WorkoutOngoingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The service is destroyed by hand because Robolectric does not run the stop; only after
        // that must no notification remain.
        service.destroy()
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }

    @Test
    fun heartRateAndCaloriesShowDuringTheWorkoutAndGoWithTheFinish() {
        val server = WorkoutApiServer("token-1")
        // Points the watch's commands at this local server with the token it accepts.
        WearAuthStore(app).save(server.baseUrl, "", "token-1", "", "en")
        host.start(FitlogWearListenerService::class.java)
        // With both listeners running, there are two connected nodes, so each message carries the
        // other side as its sender.
        host.start(WearStateListenerService::class.java)
        runBlocking { WearStateRepository.startWorkout(app) }
        // Waits until the answers to the start have been handed over, so the workout id below is
        // set.
        settleDataLayer()
        val workoutId = WearStateRepository.snapshot.value.workoutId!!
        host.launchWatch()
        ui.awaitThat("The exercise on Health Services") { exercise.trackedStatus == ExerciseTrackedStatus.OWNED_EXERCISE_IN_PROGRESS }

        // 124.6 bpm is shown rounded as 125.
        exercise.feed(heartRateBpm = 124.6, caloriesTotal = 40.0)
        ui.await("♥ 125 bpm")
        // Out of 30-240 bpm: not a reading.
        exercise.feed(heartRateBpm = 250.0, caloriesTotal = 55.0)
        // The 250 bpm reading was dropped, so average and max stay 125, while the calorie total
        // still moves from 40 to 55.
        ui.await("Ø 125 · max 125 · 55 kcal")

        ui.click("Finish workout")
        ui.click("Finish workout")
        ui.await("Start workout")
        val session = server.session(workoutId)!!
        // One accepted reading gives an average of 125, and calories are the last total (55), not
        // the sum 40 + 55 = 95.
        assertEquals(125, session.getInt("averageHeartRate"))
        assertEquals(55.0, session.getDouble("calories"), 0.0)
        // Only the 124.6 bpm reading became a sample.
        assertEquals(1, session.getJSONArray("heartRateSamples").length())
        // Finishing the workout also ended the Health Services exercise.
        assertEquals(ExerciseTrackedStatus.NO_EXERCISE_IN_PROGRESS, exercise.trackedStatus)
        server.close()
    }

    @Test
    fun withoutSensorPermissionsTheWatchOffersToRequestThem() {
        // Revokes the sensor permission that the setup granted, for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.BODY_SENSORS)
        host.start(WearStateListenerService::class.java)
        val activity = host.launchWatch()
        // The activity may already ask for permissions at launch, so the request from then is kept
        // to tell it apart from the request made by the click.
        val atStart = shadowOf(activity).lastRequestedPermission

        phonePublishes(active)
        ui.click("♥ ?")

        val request = shadowOf(activity).lastRequestedPermission
        assertNotSame(atStart, request)
        assertTrue(Manifest.permission.BODY_SENSORS in request.requestedPermissions)
    }

    @Test
    fun anotherAppsExerciseIsNotTakenOver() {
        host.start(WearStateListenerService::class.java)
        // A signed-in snapshot with no workout makes the app end any exercise it runs.
        phonePublishes(WearWorkoutSnapshot(signedIn = true))
        ui.awaitThat("The end of any exercise of this app") { exercise.config == null }
        // Another app now owns the exercise, before the active workout arrives.
        exercise.trackedStatus = ExerciseTrackedStatus.OTHER_APP_IN_PROGRESS

        phonePublishes(active)
        // A fixed wait, because nothing happening cannot be awaited; it gives the tracker time to
        // try a start.
        Thread.sleep(300)

        assertNull(exercise.config)
        assertFalse(WearExerciseTracker.metrics.value.isTracking)
        // The other app's exercise is neither ended nor replaced.
        assertEquals(ExerciseTrackedStatus.OTHER_APP_IN_PROGRESS, exercise.trackedStatus)
    }
}
