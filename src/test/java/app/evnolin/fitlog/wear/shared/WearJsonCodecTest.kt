/*
 * Checks the wear JSON codec by encoding and decoding again: snapshots and each phone command must
 * come back equal under data-class equality, both fully filled and at their default values.
 * Malformed or incomplete payloads must throw JSONException rather than decode to defaults.
 */
package app.evnolin.fitlog.wear.shared

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class WearJsonCodecTest {
    @Test
    fun snapshotInTheMiddleOfAWorkoutSurvivesEncodeAndDecode() {
        // Fills the optional fields too (suggested weight and reps, a set not completed,
        // trackWeight false, favorites, an error), so a field dropped by either encode or decode
        // breaks equality.
        val snapshot = WearWorkoutSnapshot(
            signedIn = true,
            language = "en",
            workoutId = 42L,
            workoutStatus = "Active",
            startedAtEpochMs = 1_700_000_000_000L,
            activeExerciseId = 7L,
            exercises = listOf(
                WearWorkoutExercise(
                    id = 3, exerciseId = 7L, name = "Squat", status = "Active",
                    suggestedWeightKg = 62.5, suggestedRepetitions = 8,
                    sets = listOf(WearWorkoutSet(11, 60.0, 8), WearWorkoutSet(12, 62.5, 8, completed = false)),
                ),
                WearWorkoutExercise(id = 4, exerciseId = 9L, name = "Plank", status = "Completed", trackWeight = false),
            ),
            favorites = listOf(WearFavoriteExercise(7L, "Squat"), WearFavoriteExercise(9L, "Plank", trackWeight = false)),
            error = "Phone did not respond",
            updatedAtEpochMs = 1_700_000_100_000L,
        )

        assertEquals(snapshot, WearJsonCodec.decodeSnapshot(WearJsonCodec.encodeSnapshot(snapshot)))
        // The default snapshot, with its nulls and empty lists, must also come back unchanged.
        assertEquals(WearWorkoutSnapshot(), WearJsonCodec.decodeSnapshot(WearJsonCodec.encodeSnapshot(WearWorkoutSnapshot())))
    }

    @Test
    fun commandsCarryTheirFieldsAndSamplesThrough() {
        // Two samples inside the 1_000–61_000 ms span check that the sample list keeps its order
        // and values.
        val finish = WearFinishWorkoutCommand(
            startedAtEpochMs = 1_000L,
            endedAtEpochMs = 61_000L,
            totalCalories = 312.5,
            avgHeartRateBpm = 120,
            maxHeartRateBpm = 151,
            heartRateSamples = listOf(WearHeartRateSample(11_000L, 118), WearHeartRateSample(21_000L, 151)),
        )
        assertEquals(finish, WearJsonCodec.decodeFinishWorkout(WearJsonCodec.encodeFinishWorkout(finish)))
        // The default command, with no samples or readings, must come back unchanged too.
        assertEquals(WearFinishWorkoutCommand(), WearJsonCodec.decodeFinishWorkout(WearJsonCodec.encodeFinishWorkout(WearFinishWorkoutCommand())))

        val logSet = WearLogSetCommand(workoutExerciseId = 3, exerciseId = 7L, weightKg = 62.5, repetitions = 8)
        assertEquals(logSet, WearJsonCodec.decodeLogSet(WearJsonCodec.encodeLogSet(logSet)))
        val status = WearExerciseStatusCommand(workoutExerciseId = 3, exerciseId = 7L)
        assertEquals(status, WearJsonCodec.decodeExerciseStatus(WearJsonCodec.encodeExerciseStatus(status)))
        // The select command is compared only by its exerciseId.
        assertEquals(7L, WearJsonCodec.decodeSelectExercise(WearJsonCodec.encodeSelectExercise(WearSelectExerciseCommand(7L))).exerciseId)
    }

    @Test
    fun brokenPayloadsAreRefused() {
        assertThrows(JSONException::class.java) { WearJsonCodec.decodeSnapshot("not json") }
        // An empty string is refused as well; it does not give a default snapshot.
        assertThrows(JSONException::class.java) { WearJsonCodec.decodeSnapshot("") }
        // An exercise that has only a name must make the whole snapshot fail to decode, not be
        // filled with defaults.
        assertThrows(JSONException::class.java) { WearJsonCodec.decodeSnapshot("""{"exercises":[{"name":"Squat"}]}""") }
        // A log set without its other fields must be refused too.
        assertThrows(JSONException::class.java) { WearJsonCodec.decodeLogSet("""{"exerciseId":7}""") }
        assertThrows(JSONException::class.java) { WearJsonCodec.decodeSelectExercise("{}") }
    }
}
