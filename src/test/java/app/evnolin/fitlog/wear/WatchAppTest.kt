/*
 * Runs the watch UI on a round watch screen through WatchHost and WatchUi, with both phone-side
 * listener services started and WorkoutApiServer as the backend. Setup grants the notification,
 * body sensor and activity recognition permissions and saves auth for token-1 with language "en"
 * before each test. State is usually prepared through WearStateRepository with watch(), then the
 * screen is launched and checked by waiting for texts and clicking them.
 */
package app.evnolin.fitlog.wear

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.WatchHost
import app.evnolin.fitlog.host.WorkoutApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The watch app's jobs from its MainActivity, with the phone side answering through the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class WatchAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = WorkoutApiServer("token-1")
    private val host = WatchHost()
    private val ui = WatchUi(compose, host)

    @Before
    fun startPhoneSide() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION)
        WearAuthStore(app).save(server.baseUrl, "", "token-1", "", "en")
        host.start(FitlogWearListenerService::class.java)
        host.start(WearStateListenerService::class.java)
    }

    @After
    fun close() {
        host.close()
        server.close()
    }

    private fun watch(command: suspend () -> Unit) {
        runBlocking { command() }
        settleDataLayer()
    }

    /** The minus (0) or plus (1) button beside a stepper's value. */
    private fun step(value: String, button: Int) {
        ui.await(value)
        // The value text is awaited first so the buttons exist; matches are clickable nodes beside
        // that text.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(value)))[button].performClick()
    }

    private fun startWithBackSquat() {
        watch { WearStateRepository.startWorkout(app) }
        watch { WearStateRepository.selectExercise(app, 1L) }
        host.launchWatch()
        ui.await("Back squat")
    }

    @Test
    fun signedOutAsksToSignInOnThePhone() {
        WearAuthStore(app).clear()
        host.launchWatch()
        // With auth cleared, the screen is expected in these texts rather than the English ones
        // seen in the other tests.
        ui.await("Kirjaudu Fitlogiin puhelimella")
        ui.await("Päivitä")
    }

    @Test
    fun withoutWorkoutOffersStartAndFavorites() {
        host.launchWatch()
        ui.await("Start workout")
        ui.await("Favorites")
        ui.await("Bench press")
    }

    @Test
    fun activeWorkoutShowsExercisesByStatusLiveMetricsAndActions() {
        watch { WearStateRepository.startWorkout(app) }
        watch { WearStateRepository.selectExercise(app, 3L) }
        val deadlift = WearStateRepository.snapshot.value.exercises.single()
        watch { WearStateRepository.completeExercise(app, deadlift.id, 3L) }
        watch { WearStateRepository.selectExercise(app, 1L) }

        host.launchWatch()

        // Deadlift was completed before Back squat was selected, so one in-progress and one
        // completed exercise are both listed; "-- bpm" is expected as no heart rate has been read.
        listOf("Workout active", "In progress", "Back squat", "Completed", "Deadlift", "♥ -- bpm", "Choose exercise", "Finish workout")
            .forEach { ui.await(it) }
    }

    @Test
    fun startWorkoutShowsTheActiveWorkout() {
        host.launchWatch()
        ui.click("Start workout")
        ui.await("Workout active")
        assertEquals(true, WearStateRepository.snapshot.value.hasActiveWorkout)
    }

    @Test
    fun pickingAFavoriteSelectsItAndOpensItsLogger() {
        startWithBackSquat()
        ui.click("Choose exercise")
        // The picker shows the active exercise's status with its set count, 0 here.
        ui.await("In progress · 0 sets")
        ui.click("Bench press")
        ui.await("No sets yet")
        assertEquals(2L, WearStateRepository.snapshot.value.activeExerciseId)
    }

    @Test
    fun loggerLogsASetMarksDoneReopensAndSwitches() {
        startWithBackSquat()
        ui.click("Back squat")
        // The reps draft starts at 10; one plus makes 11, so the logged set reads 0 kg × 11 and
        // the count is 1 set.
        step("10 reps", 1)
        ui.click("Log set")
        ui.await("Last: 0 kg × 11 · 1 sets")
        ui.awaitThat("The toast") { ShadowToast.getTextOfLatestToast() == "Set logged" }

        ui.click("Exercise done")
        ui.await("Completed")
        // Clicking the Completed status reopens the exercise, bringing back its done button.
        ui.click("Completed")
        ui.await("Exercise done")
        ui.click("Exercises")
        ui.await("Choose exercise")
    }

    @Test
    fun weightAdjustChangesTheDraftThatIsLogged() {
        startWithBackSquat()
        ui.click("Back squat")
        // Each plus adds 2.5 kg: 0 to 2.5 to 5, while reps stay at their default of 10.
        ui.click("0 kg")
        ui.await("Weight (kg)")
        step("0 kg", 1)
        step("2.5 kg", 1)
        ui.click("Done")
        ui.click("Log set")
        ui.await("Last: 5 kg × 10 · 1 sets")
        assertEquals(5.0, WearStateRepository.snapshot.value.exercises.single().sets.single().weightKg, 0.0)
    }

    @Test
    fun finishAsksForConfirmationThenEndsTheWorkout() {
        startWithBackSquat()
        val workoutId = WearStateRepository.snapshot.value.workoutId!!
        ui.click("Finish workout")
        ui.await("Finish workout?")
        // The same label is clicked twice: first the action, then the confirming button on the
        // prompt.
        ui.click("Finish workout")
        ui.await("Start workout")
        assertEquals("Completed", server.session(workoutId)!!.getString("status"))
    }

    @Test
    fun refreshShowsTheNewStateOrWhyThePhoneDidNotAnswer() {
        host.launchWatch()
        ui.await("Start workout")
        // The watch's own node answers nothing.
        host.stop(FitlogWearListenerService::class.java)
        ui.click("Refresh")
        // A longer timeout is given here, as the watch waits for a reply that never comes.
        ui.await("Phone did not respond", timeoutMs = 30_000)

        host.stop(WearStateListenerService::class.java)
        ui.click("Refresh")
        // With both services stopped the message changes to report no connection.
        ui.await("Phone not connected")

        host.start(FitlogWearListenerService::class.java)
        host.start(WearStateListenerService::class.java)
        // The workout is started through FitlogWearApiClient rather than WearStateRepository; the
        // Refresh that follows must show it.
        watch { FitlogWearApiClient(app).startWorkout() }
        ui.click("Refresh")
        ui.await("Workout active")
    }
}
