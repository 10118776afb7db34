/*
 * Turns the watch-phone commands and the workout snapshot into JSON text and back, with org.json.
 * Field names follow the property names. Decoding text that is not a JSON object, or that lacks a
 * field without a default, throws JSONException.
 */
package app.evnolin.fitlog.wear.shared

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each encodeX has a decodeX that reads the same keys back. Nullable properties are written as
 * explicit JSON null rather than left out, and on decode a key that is missing or holds null both
 * give null. For example, encodeFinishWorkout(WearFinishWorkoutCommand()) yields five null fields
 * and an empty heartRateSamples array, and decodeFinishWorkout of that text gives back an equal
 * command.
 */
object WearJsonCodec {
    fun encodeSnapshot(snapshot: WearWorkoutSnapshot): String = JSONObject().apply {
        put("signedIn", snapshot.signedIn)
        put("language", snapshot.language)
        put("workoutId", snapshot.workoutId ?: JSONObject.NULL)
        put("workoutStatus", snapshot.workoutStatus ?: JSONObject.NULL)
        put("startedAtEpochMs", snapshot.startedAtEpochMs ?: JSONObject.NULL)
        put("activeExerciseId", snapshot.activeExerciseId ?: JSONObject.NULL)
        // Exercises and favorites become JSON arrays with one object per list element, in list
        // order; exerciseOf and favoriteOf read them back.
        put("exercises", JSONArray(snapshot.exercises.map(::exerciseJson)))
        put("favorites", JSONArray(snapshot.favorites.map(::favoriteJson)))
        put("error", snapshot.error ?: JSONObject.NULL)
        put("updatedAtEpochMs", snapshot.updatedAtEpochMs)
    }.toString()

    /**
     * Unlike the command decoders, this one tolerates missing top-level keys: signedIn falls back
     * to false, language to "fi", updatedAtEpochMs to 0 and the two lists to empty, so "{}"
     * decodes to a signed-out snapshot. Entries inside exercises and favorites still need their
     * required fields.
     */
    fun decodeSnapshot(json: String): WearWorkoutSnapshot {
        val obj = JSONObject(json)
        return WearWorkoutSnapshot(
            signedIn = obj.optBoolean("signedIn", false),
            language = obj.optString("language", "fi"),
            workoutId = obj.longOrNull("workoutId"),
            workoutStatus = obj.stringOrNull("workoutStatus"),
            startedAtEpochMs = obj.longOrNull("startedAtEpochMs"),
            activeExerciseId = obj.longOrNull("activeExerciseId"),
            exercises = obj.objects("exercises").map(::exerciseOf),
            favorites = obj.objects("favorites").map(::favoriteOf),
            error = obj.stringOrNull("error"),
            updatedAtEpochMs = obj.optLong("updatedAtEpochMs", 0L),
        )
    }

    fun encodeSelectExercise(command: WearSelectExerciseCommand): String =
        JSONObject().put("exerciseId", command.exerciseId).toString()

    /**
     * getLong throws JSONException when exerciseId is absent or null, so there is no default
     * selection.
     */
    fun decodeSelectExercise(json: String): WearSelectExerciseCommand =
        WearSelectExerciseCommand(JSONObject(json).getLong("exerciseId"))

    fun encodeLogSet(command: WearLogSetCommand): String = JSONObject()
        .put("workoutExerciseId", command.workoutExerciseId)
        .put("exerciseId", command.exerciseId)
        .put("weightKg", command.weightKg)
        .put("repetitions", command.repetitions)
        .toString()

    /**
     * Every field is required here; a missing or null key makes the matching get call throw.
     */
    fun decodeLogSet(json: String): WearLogSetCommand {
        val obj = JSONObject(json)
        return WearLogSetCommand(
            workoutExerciseId = obj.getInt("workoutExerciseId"),
            exerciseId = obj.getLong("exerciseId"),
            weightKg = obj.getDouble("weightKg"),
            repetitions = obj.getInt("repetitions"),
        )
    }

    fun encodeExerciseStatus(command: WearExerciseStatusCommand): String = JSONObject()
        .put("workoutExerciseId", command.workoutExerciseId)
        .put("exerciseId", command.exerciseId)
        .toString()

    fun decodeExerciseStatus(json: String): WearExerciseStatusCommand {
        val obj = JSONObject(json)
        return WearExerciseStatusCommand(obj.getInt("workoutExerciseId"), obj.getLong("exerciseId"))
    }

    /**
     * Each sample becomes an object with epochMs and bpm; an empty sample list still writes an
     * empty array.
     */
    fun encodeFinishWorkout(command: WearFinishWorkoutCommand): String = JSONObject().apply {
        put("startedAtEpochMs", command.startedAtEpochMs ?: JSONObject.NULL)
        put("endedAtEpochMs", command.endedAtEpochMs ?: JSONObject.NULL)
        put("totalCalories", command.totalCalories ?: JSONObject.NULL)
        put("avgHeartRateBpm", command.avgHeartRateBpm ?: JSONObject.NULL)
        put("maxHeartRateBpm", command.maxHeartRateBpm ?: JSONObject.NULL)
        put(
            "heartRateSamples",
            JSONArray(command.heartRateSamples.map { JSONObject().put("epochMs", it.epochMs).put("bpm", it.bpm) }),
        )
    }.toString()

    /**
     * The two heart-rate values pass through longOrNull and then toInt, so a JSON number is read
     * as a long, with any fraction cut off, before narrowing to Int.
     */
    fun decodeFinishWorkout(json: String): WearFinishWorkoutCommand {
        val obj = JSONObject(json)
        return WearFinishWorkoutCommand(
            startedAtEpochMs = obj.longOrNull("startedAtEpochMs"),
            endedAtEpochMs = obj.longOrNull("endedAtEpochMs"),
            totalCalories = if (obj.isNull("totalCalories")) null else obj.getDouble("totalCalories"),
            avgHeartRateBpm = obj.longOrNull("avgHeartRateBpm")?.toInt(),
            maxHeartRateBpm = obj.longOrNull("maxHeartRateBpm")?.toInt(),
            heartRateSamples = obj.objects("heartRateSamples").map {
                // Samples have no defaults, so one sample lacking epochMs or bpm fails the whole
                // decode.
                WearHeartRateSample(it.getLong("epochMs"), it.getInt("bpm"))
            },
        )
    }

    /**
     * The four fields of each set are nested as an array of objects under sets, in the shape
     * exerciseOf reads.
     */
    private fun exerciseJson(exercise: WearWorkoutExercise) = JSONObject().apply {
        put("id", exercise.id)
        put("exerciseId", exercise.exerciseId)
        put("name", exercise.name)
        put("status", exercise.status)
        put("trackWeight", exercise.trackWeight)
        put("trackRepetitions", exercise.trackRepetitions)
        put("suggestedWeightKg", exercise.suggestedWeightKg ?: JSONObject.NULL)
        put("suggestedRepetitions", exercise.suggestedRepetitions ?: JSONObject.NULL)
        put(
            "sets",
            JSONArray(
                exercise.sets.map {
                    JSONObject().put("id", it.id).put("weightKg", it.weightKg)
                        .put("repetitions", it.repetitions).put("completed", it.completed)
                },
            ),
        )
    }

    /**
     * The tracking flags and each set's completed flag default to true when absent, while id,
     * exerciseId, name, status and each set's id, weightKg and repetitions are required.
     */
    private fun exerciseOf(obj: JSONObject) = WearWorkoutExercise(
        id = obj.getInt("id"),
        exerciseId = obj.getLong("exerciseId"),
        name = obj.getString("name"),
        status = obj.getString("status"),
        trackWeight = obj.optBoolean("trackWeight", true),
        trackRepetitions = obj.optBoolean("trackRepetitions", true),
        suggestedWeightKg = if (obj.isNull("suggestedWeightKg")) null else obj.getDouble("suggestedWeightKg"),
        suggestedRepetitions = obj.longOrNull("suggestedRepetitions")?.toInt(),
        sets = obj.objects("sets").map {
            WearWorkoutSet(
                id = it.getInt("id"),
                weightKg = it.getDouble("weightKg"),
                repetitions = it.getInt("repetitions"),
                completed = it.optBoolean("completed", true),
            )
        },
    )

    private fun favoriteJson(favorite: WearFavoriteExercise) = JSONObject()
        .put("id", favorite.id)
        .put("name", favorite.name)
        .put("trackWeight", favorite.trackWeight)
        .put("trackRepetitions", favorite.trackRepetitions)

    private fun favoriteOf(obj: JSONObject) = WearFavoriteExercise(
        id = obj.getLong("id"),
        name = obj.getString("name"),
        trackWeight = obj.optBoolean("trackWeight", true),
        trackRepetitions = obj.optBoolean("trackRepetitions", true),
    )

    /**
     * isNull is true both for a missing key and for JSON null, which is how encoded null fields
     * and omitted ones decode alike; any other value must be convertible to a number or getLong
     * throws.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

    /**
     * Same null rule as longOrNull; getString gives a non-string value as its text.
     */
    private fun JSONObject.stringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    /**
     * A missing key or a value that is not an array gives an empty list, but any element that is
     * not an object makes getJSONObject throw.
     */
    private fun JSONObject.objects(key: String): List<JSONObject> {
        val array = optJSONArray(key) ?: return emptyList()
        return List(array.length()) { array.getJSONObject(it) }
    }
}
