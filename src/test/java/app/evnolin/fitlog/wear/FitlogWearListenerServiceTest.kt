/*
 * Exercises the phone-side services by calling WearStateRepository as the watch does, then
 * checking both the snapshot it publishes and what WorkoutApiServer stored. Each test starts with
 * auth saved for token-1 and both listener services created, and destroys them and closes the
 * server afterwards. Commands go through watch(), which calls settleDataLayer before the snapshot
 * is read; the finish tests instead send a raw message straight to the phone node, and the
 * heart-rate one polls for the outcome.
 */
package app.evnolin.fitlog.wear

import android.app.Application
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.HealthConnectHost
import app.evnolin.fitlog.host.WorkoutApiServer
import app.evnolin.fitlog.wear.shared.WearFinishWorkoutCommand
import app.evnolin.fitlog.wear.shared.WearHeartRateSample
import app.evnolin.fitlog.wear.shared.WearJsonCodec
import app.evnolin.fitlog.wear.shared.WearWorkoutExercise
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import com.google.android.gms.wearable.Wearable
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

/** The phone's answers to the watch's commands, sent by the watch's repository through the Data Layer. */
@RunWith(RobolectricTestRunner::class)
class FitlogWearListenerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = WorkoutApiServer("token-1")
    private val services = mutableListOf<ServiceController<*>>()
    /**
     * Read anew on every access, so each assertion sees the latest published snapshot.
     */
    private val snapshot: WearWorkoutSnapshot get() = WearStateRepository.snapshot.value

    @Before
    fun startHosts() {
        // Saved before the services are created; the token matches the one the server was built
        // with, so calls are signed in unless a test changes it.
        WearAuthStore(app).save(server.baseUrl, "", "token-1", "", "en")
        services += Robolectric.buildService(FitlogWearListenerService::class.java).create()
        services += Robolectric.buildService(WearStateListenerService::class.java).create()
    }

    @After
    fun stopHosts() {
        services.forEach { it.destroy() }
        server.close()
    }

    private fun watch(command: suspend () -> Unit) {
        runBlocking { command() }
        settleDataLayer()
    }

    /**
     * Each step is settled before the next one runs; single fails the test if the exercise appears
     * zero or several times.
     */
    private fun startWithExercise(exerciseId: Long): WearWorkoutExercise {
        watch { WearStateRepository.startWorkout(app) }
        watch { WearStateRepository.selectExercise(app, exerciseId) }
        return snapshot.exercises.single { it.exerciseId == exerciseId }
    }

    @Test
    fun syncWithoutWorkoutGivesSignedInIdleStateWithFavorites() {
        watch { WearStateRepository.requestSync(app) }

        assertTrue(snapshot.signedIn)
        assertFalse(snapshot.hasActiveWorkout)
        assertEquals("en", snapshot.language)
        assertEquals("Back squat", snapshot.favorites.first().name)
        assertNull(WearStateRepository.localError.value)
    }

    @Test
    fun startWorkoutStartsOneAndASecondStartAdoptsIt() {
        watch { WearStateRepository.startWorkout(app) }
        val workoutId = snapshot.workoutId!!
        assertTrue(snapshot.hasActiveWorkout)
        assertEquals("Active", server.session(workoutId)!!.getString("status"))

        // A second start while one is active adopts the same workout instead of reporting an
        // error.
        watch { WearStateRepository.startWorkout(app) }
        assertEquals(workoutId, snapshot.workoutId)
        assertNull(snapshot.error)
    }

    @Test
    fun selectExerciseAddsItActiveWithAServerId() {
        val exercise = startWithExercise(2L)

        assertEquals("Bench press", exercise.name)
        assertEquals("Active", exercise.status)
        // A positive id shows the server assigned the workout exercise.
        assertTrue(exercise.id > 0)
        assertEquals(2L, snapshot.activeExerciseId)
    }

    @Test
    fun logSetStoresTheSetAndSuggestsItNext() {
        val exercise = startWithExercise(1L)

        watch { WearStateRepository.logSet(app, exercise.id, 1L, 80.0, 5) }

        val logged = snapshot.exercises.single { it.exerciseId == 1L }
        assertEquals(listOf(80.0 to 5), logged.sets.map { it.weightKg to it.repetitions })
        // The last logged weight becomes the next suggestion: 80.0 logged, 80.0 suggested.
        assertEquals(80.0, logged.suggestedWeightKg!!, 0.0)
        val stored = server.session(snapshot.workoutId!!)!!.getJSONArray("exercises").getJSONObject(0).getJSONArray("sets")
        assertEquals(5, stored.getJSONObject(0).getInt("repetitions"))
    }

    @Test
    fun completeAndReopenChangeTheExerciseStatus() {
        val exercise = startWithExercise(3L)

        watch { WearStateRepository.completeExercise(app, exercise.id, 3L) }
        assertEquals("Completed", snapshot.exercises.single().status)
        // Completing clears the active exercise; reopening sets it back to 3.
        assertNull(snapshot.activeExerciseId)

        watch { WearStateRepository.reopenExercise(app, exercise.id, 3L) }
        assertEquals("Active", snapshot.exercises.single().status)
        assertEquals(3L, snapshot.activeExerciseId)
    }

    @Test
    fun finishSendsTheHeartRateToTheServerAndWritesHealthConnect() {
        startWithExercise(1L)
        val workoutId = snapshot.workoutId!!
        val health = HealthConnectHost.current()
        health.permissions.grantPermissions(
            setOf(ExerciseSessionRecord::class, TotalCaloriesBurnedRecord::class, HeartRateRecord::class)
                .map { HealthPermission.getWritePermission(it) }.toSet(),
        )
        // A 30-minute workout with samples one and two minutes in; the server is expected to hold
        // min 110, max 150 and the sent average 121.
        val end = System.currentTimeMillis()
        val start = end - 30 * 60_000L
        val command = WearFinishWorkoutCommand(
            startedAtEpochMs = start,
            endedAtEpochMs = end,
            totalCalories = 250.4,
            avgHeartRateBpm = 121,
            maxHeartRateBpm = 150,
            heartRateSamples = listOf(WearHeartRateSample(start + 60_000L, 110), WearHeartRateSample(start + 120_000L, 150)),
        )

        watch {
            // The finish command goes as a raw message on the finish path to the phone node, whose
            // id here is the service's class name, without passing through WearStateRepository.
            val phone = Wearable.getNodeClient(app).connectedNodes.await().first { it.id == "FitlogWearListenerService" }
            Wearable.getMessageClient(app).sendMessage(phone.id, "/fitlog/workout/finish", WearJsonCodec.encodeFinishWorkout(command).toByteArray()).await()
        }
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds until a snapshot with no active workout is
        // published.
        while (snapshot.hasActiveWorkout && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertFalse(snapshot.hasActiveWorkout)
        val session = server.session(workoutId)!!
        assertEquals("Completed", session.getString("status"))
        assertEquals(121, session.getInt("averageHeartRate"))
        assertEquals(150, session.getInt("maximumHeartRate"))
        // The minimum is not in the command, so it comes from the lowest sample, 110.
        assertEquals(110, session.getInt("minimumHeartRate"))
        // 250.4 kcal arrives on the server as 250.0, while the Health Connect record below keeps
        // 250.4.
        assertEquals(250.0, session.getDouble("calories"), 0.0)
        assertEquals(2, session.getJSONArray("heartRateSamples").length())
        runBlocking {
            // The Health Connect write runs after the published answer.
            var samples = emptyList<HeartRateRecord>()
            // Retries the read until a heart-rate record appears or the same 10-second deadline
            // passes.
            while (samples.isEmpty() && System.currentTimeMillis() < deadline) {
                samples = health.client.readRecords(ReadRecordsRequest(HeartRateRecord::class, TimeRangeFilter.after(Instant.EPOCH))).records
            }
            assertEquals(listOf(110L, 150L), samples.single().samples.map { it.beatsPerMinute })
            val filter = TimeRangeFilter.after(Instant.EPOCH)
            assertEquals(1, health.client.readRecords(ReadRecordsRequest(ExerciseSessionRecord::class, filter)).records.size)
            val calories = health.client.readRecords(ReadRecordsRequest(TotalCaloriesBurnedRecord::class, filter)).records
            assertEquals(250.4, calories.single().energy.inKilocalories, 0.001)
        }
    }

    @Test
    fun anUndecodableCommandFailsOnlyItsOwnJob() {
        val uncaught = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions that reach the default handler on any thread are collected here instead of
        // ending the run, and the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            watch {
                val phone = Wearable.getNodeClient(app).connectedNodes.await().first { it.id == "FitlogWearListenerService" }
                Wearable.getMessageClient(app).sendMessage(phone.id, "/fitlog/workout/finish", "not json".toByteArray()).await()
            }
            // A sync after the bad message shows the service still handles later commands.
            watch { WearStateRepository.requestSync(app) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }

        assertEquals(emptyList<Throwable>(), uncaught)
        assertTrue(snapshot.signedIn)
    }

    @Test
    fun withoutAuthOrWithARejectedTokenTheWatchIsSignedOut() {
        WearAuthStore(app).clear()
        watch { WearStateRepository.requestSync(app) }
        assertFalse(snapshot.signedIn)

        // A token the server rejects signs the watch out with a message asking to sign in on the
        // phone.
        WearAuthStore(app).save(server.baseUrl, "", "stale-token", "", "en")
        watch { WearStateRepository.requestSync(app) }
        assertFalse(snapshot.signedIn)
        assertEquals("Sign in to Fitlog on your phone.", snapshot.error)
    }

    @Test
    fun aServerErrorIsShownWithItsDetailOverTheCurrentState() {
        startWithExercise(1L)

        // Exercise 999 is unknown to the server; its error detail is shown while the workout and
        // its one exercise stay as they were.
        watch { WearStateRepository.selectExercise(app, 999L) }

        assertEquals("Unknown exercise 999.", snapshot.error)
        assertTrue(snapshot.hasActiveWorkout)
        assertEquals(listOf(1L), snapshot.exercises.map { it.exerciseId })
    }
}
