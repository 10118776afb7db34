package app.evnolin.fitlog.wear

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollToNode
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

    private fun watch(command: suspend () -> Unit) = runBlocking { command() }

    private fun awaitThat(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen" + compose.onRoot().printToString() + WearStateRepository.snapshot.value }
            // Time passes for the looper and for the composition's effects alike.
            host.runFor(50)
            compose.mainClock.advanceTimeBy(50)
            compose.waitForIdle()
        }
    }

    /** Waits until the text is shown, scrolling the screen's list to it. */
    private fun await(text: String, timeoutMs: Long = 10_000) = awaitThat("Showing \"$text\"", timeoutMs) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the text's chip once actions are on again (they are off while a command is busy). */
    private fun click(text: String) {
        await(text)
        awaitThat("The answer to the last command") { !WearStateRepository.busy.value }
        compose.onNodeWithText(text).performClick()
    }

    /** The minus (0) or plus (1) button beside a stepper's value. */
    private fun step(value: String, button: Int) {
        await(value)
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(value)))[button].performClick()
    }

    private fun startWithBackSquat() {
        watch { WearStateRepository.startWorkout(app) }
        watch { WearStateRepository.selectExercise(app, 1L) }
        host.launchWatch()
        await("Back squat")
    }

    @Test
    fun signedOutAsksToSignInOnThePhone() {
        WearAuthStore(app).clear()
        host.launchWatch()
        await("Kirjaudu Fitlogiin puhelimella")
        await("Päivitä")
    }

    @Test
    fun withoutWorkoutOffersStartAndFavorites() {
        host.launchWatch()
        await("Start workout")
        await("Favorites")
        await("Bench press")
    }

    @Test
    fun activeWorkoutShowsExercisesByStatusLiveMetricsAndActions() {
        watch { WearStateRepository.startWorkout(app) }
        watch { WearStateRepository.selectExercise(app, 3L) }
        val deadlift = WearStateRepository.snapshot.value.exercises.single()
        watch { WearStateRepository.completeExercise(app, deadlift.id, 3L) }
        watch { WearStateRepository.selectExercise(app, 1L) }

        host.launchWatch()

        listOf("Workout active", "In progress", "Back squat", "Completed", "Deadlift", "♥ -- bpm", "Choose exercise", "Finish workout")
            .forEach { await(it) }
    }

    @Test
    fun startWorkoutShowsTheActiveWorkout() {
        host.launchWatch()
        click("Start workout")
        await("Workout active")
        assertEquals(true, WearStateRepository.snapshot.value.hasActiveWorkout)
    }

    @Test
    fun pickingAFavoriteSelectsItAndOpensItsLogger() {
        startWithBackSquat()
        click("Choose exercise")
        await("In progress · 0 sets")
        click("Bench press")
        await("No sets yet")
        assertEquals(2L, WearStateRepository.snapshot.value.activeExerciseId)
    }

    @Test
    fun loggerLogsASetMarksDoneReopensAndSwitches() {
        startWithBackSquat()
        click("Back squat")
        step("10 reps", 1)
        click("Log set")
        await("Last: 0 kg × 11 · 1 sets")
        awaitThat("The toast") { ShadowToast.getTextOfLatestToast() == "Set logged" }

        click("Exercise done")
        await("Completed")
        click("Completed")
        await("Exercise done")
        click("Exercises")
        await("Choose exercise")
    }

    @Test
    fun weightAdjustChangesTheDraftThatIsLogged() {
        startWithBackSquat()
        click("Back squat")
        click("0 kg")
        await("Weight (kg)")
        step("0 kg", 1)
        step("2.5 kg", 1)
        click("Done")
        click("Log set")
        await("Last: 5 kg × 10 · 1 sets")
        assertEquals(5.0, WearStateRepository.snapshot.value.exercises.single().sets.single().weightKg, 0.0)
    }

    @Test
    fun finishAsksForConfirmationThenEndsTheWorkout() {
        startWithBackSquat()
        val workoutId = WearStateRepository.snapshot.value.workoutId!!
        click("Finish workout")
        await("Finish workout?")
        click("Finish workout")
        await("Start workout")
        assertEquals("Completed", server.session(workoutId)!!.getString("status"))
    }

    @Test
    fun refreshShowsTheNewStateOrWhyThePhoneDidNotAnswer() {
        host.launchWatch()
        await("Start workout")
        // The watch's own node answers nothing.
        host.stop(FitlogWearListenerService::class.java)
        click("Refresh")
        await("Phone did not respond", timeoutMs = 30_000)

        host.stop(WearStateListenerService::class.java)
        click("Refresh")
        await("Phone not connected")

        host.start(FitlogWearListenerService::class.java)
        host.start(WearStateListenerService::class.java)
        watch { FitlogWearApiClient(app).startWorkout() }
        click("Refresh")
        await("Workout active")
    }
}
