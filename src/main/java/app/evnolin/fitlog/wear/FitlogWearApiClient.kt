/*
 * Drives a workout REST backend over HTTP for a watch UI, and every public action returns a fresh
 * WearWorkoutSnapshot. Each action loads the stored auth config, reads the current session JSON,
 * edits it locally (exercise status, new sets), writes the whole session back with a PUT,
 * refetches the favorites list and rebuilds the snapshot from the server's reply. All requests go
 * through executeJson, which adds a bearer token and retries once with a forcibly refreshed token
 * on 401. Failures never escape: an unauthorized outcome becomes a signed-out snapshot, and any
 * other exception becomes a snapshot carrying an error message.
 */
package app.evnolin.fitlog.wear

import android.content.Context
import app.evnolin.fitlog.wear.shared.WearFavoriteExercise
import app.evnolin.fitlog.wear.shared.WearFinishWorkoutCommand
import app.evnolin.fitlog.wear.shared.WearWorkoutExercise
import app.evnolin.fitlog.wear.shared.WearWorkoutSet
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

class FitlogWearApiClient(context: Context) {

    /**
     * Source of the API base URL, language and ID tokens. When load() returns null, every action
     * returns a signed-out snapshot with the default language and makes no request.
     */
    private val authStore = WearAuthStore(context)

    /**
     * The hint only chooses the active exercise if the session holds that exercise with status
     * Active; buildSnapshot otherwise falls back to the last Active entry.
     */
    fun fetchSnapshot(activeExerciseIdHint: Long? = null): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            val session = getJsonObjectOrNull(config, "/api/workouts/session")
            val favorites = fetchFavorites(config)
            buildSnapshot(config, session, favorites, activeExerciseIdHint)
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            // Unlike the other actions, a failed refresh does not re-read state through
            // snapshotWithError. It returns a bare snapshot with no exercises, so the watch shows
            // only the error.
            WearWorkoutSnapshot(
                signedIn = true,
                language = config.language,
                error = e.message ?: defaultError(config.language),
                updatedAtEpochMs = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Starts a session with an empty exercise list, or adopts the running one when the server
     * answers 409.
     */
    fun startWorkout(): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            val createBody = JSONObject().apply {
                put("occurredAt", Instant.now().toString())
                put("comments", "")
                put("exercises", JSONArray())
            }

            val response = executeJson(config, "POST", "/api/workouts/session/start", createBody.toString())
            // A 2xx reply with a blank body falls to the else branch. For example, a 204 gives
            // extractError(""), which fails to parse and yields the default "Connection failed."
            // message.
            val session = when {
                response.code in 200..299 && response.body.isNotBlank() ->
                    JSONObject(response.body)
                // On conflict the current session is read instead. If that read finds nothing,
                // buildSnapshot gets null and shows the no-workout state.
                response.code == 409 ->
                    getJsonObjectOrNull(config, "/api/workouts/session")
                response.code == 401 ->
                    throw UnauthorizedException(authError(config.language))
                else ->
                    throw ApiCallException(extractError(response.body, config.language))
            }
            val favorites = fetchFavorites(config)
            buildSnapshot(config, session, favorites, null)
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            snapshotWithError(config, e.message ?: defaultError(config.language))
        }
    }

    /**
     * Ensures an Active session exists, marks the chosen exercise Active (reusing an entry or
     * appending one), saves, and makes that exercise the active one in the snapshot.
     */
    fun selectExercise(exerciseId: Long): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            var session = getJsonObjectOrNull(config, "/api/workouts/session")
            if (session == null || session.optString("status") != "Active") {
                val createBody = JSONObject().apply {
                    put("occurredAt", Instant.now().toString())
                    put("comments", "")
                    put("exercises", JSONArray())
                }
                val created = executeJson(config, "POST", "/api/workouts/session/start", createBody.toString())
                // Any non-2xx status from this start call, 401 and 409 included, ends in the
                // generic error branch.
                if (created.code !in 200..<300) {
                    throw ApiCallException(extractError(created.body, config.language))
                }
                session = JSONObject(created.body)
            }

            // getLong throws when the session has no id, and that lands in the generic error
            // catch.
            val workoutId = session.getLong("id")
            val exercises = session.optJSONArray("exercises") ?: JSONArray()
            val nowIso = Instant.now().toString()

            // Prefer the active entry for this exercise, otherwise the last matching one.
            var existingExercise: JSONObject? = null
            // Records every matching entry and stops at the first Active one. For [A Completed, A
            // Active, A Completed] the middle entry is chosen; with no Active match the last one,
            // the third, is chosen.
            for (index in 0 until exercises.length()) {
                val ex = exercises.getJSONObject(index)
                if (ex.optBoolean("archived", false)) continue
                if (ex.isNull("exerciseId")) continue
                if (ex.optLong("exerciseId") == exerciseId) {
                    existingExercise = ex
                    if (ex.optString("status") == "Active") {
                        break
                    }
                }
            }

            if (existingExercise != null) {
                // Reopening keeps the original startedAt and only fills it when it is missing or
                // blank. endedAt is cleared so the entry no longer reads as finished.
                existingExercise.put("status", "Active")
                if (existingExercise.isNull("startedAt") || existingExercise.optString("startedAt").isBlank()) {
                    existingExercise.put("startedAt", nowIso)
                }
                existingExercise.put("endedAt", JSONObject.NULL)
            } else {
                exercises.put(
                    JSONObject().apply {
                        // id 0 marks an entry that has not been saved yet. findWorkoutExercise
                        // only matches positive ids, so such an entry is found by exerciseId
                        // alone.
                        put("id", 0)
                        put("archived", false)
                        put("status", "Active")
                        put("startedAt", nowIso)
                        put("endedAt", JSONObject.NULL)
                        put("exerciseId", exerciseId)
                        put("plannedSets", JSONArray())
                        put("sets", JSONArray())
                    },
                )
            }

            // optJSONArray returns the stored array itself, so this put only matters when the
            // session had no exercises array and a new one was created above.
            session.put("exercises", exercises)
            // The snapshot is built from the server's reply rather than the local edit, so ids the
            // server assigns to new entries appear in it.
            val saved = saveSession(config, workoutId, session)
            val favorites = fetchFavorites(config)
            buildSnapshot(config, saved, favorites, exerciseId)
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            snapshotWithError(config, e.message ?: defaultError(config.language))
        }
    }

    /**
     * Appends one completed set to the matching workout exercise, creating or reopening that
     * exercise first, then saves the whole session.
     */
    fun logSet(
        workoutExerciseId: Int,
        exerciseId: Long,
        weightKg: Double,
        repetitions: Int,
    ): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            val session = getJsonObjectOrNull(config, "/api/workouts/session")
                ?: return snapshotWithError(config, if (config.language == "en") "No active workout." else "Ei käynnissä olevaa treeniä.")
            val workoutId = session.getLong("id")
            val exercises = session.optJSONArray("exercises") ?: JSONArray()
            val nowIso = Instant.now().toString()
            // Looks up by workoutExerciseId first, then by exerciseId. If neither matches, a new
            // Active entry is appended to exercises, so it is included in the save.
            val workoutExercise = findWorkoutExercise(exercises, workoutExerciseId, exerciseId)
                ?: run {
                    val newExercise = JSONObject().apply {
                        put("id", 0)
                        put("archived", false)
                        put("status", "Active")
                        put("startedAt", nowIso)
                        put("endedAt", JSONObject.NULL)
                        put("exerciseId", exerciseId)
                        put("plannedSets", JSONArray())
                        put("sets", JSONArray())
                    }
                    exercises.put(newExercise)
                    newExercise
                }

            // Logging a set on a Completed or Pending exercise puts it back to Active. The
            // original startedAt is kept when present.
            if (workoutExercise.optString("status") != "Active") {
                workoutExercise.put("status", "Active")
                if (workoutExercise.isNull("startedAt") || workoutExercise.optString("startedAt").isBlank()) {
                    workoutExercise.put("startedAt", nowIso)
                }
                workoutExercise.put("endedAt", JSONObject.NULL)
            }

            // A missing sets array is created and attached to the exercise before the new set is
            // added, so the set is not lost.
            val sets = workoutExercise.optJSONArray("sets") ?: JSONArray().also { workoutExercise.put("sets", it) }
            sets.put(
                JSONObject().apply {
                    put("id", 0)
                    put("archived", false)
                    // Negative inputs are clamped. For example, weightKg -2.5 and repetitions -1
                    // are stored as 0.0 and 0.
                    put("repetitions", repetitions.coerceAtLeast(0))
                    put("weightKg", weightKg.coerceAtLeast(0.0))
                    put("duration", JSONObject.NULL)
                    put("distanceKm", JSONObject.NULL)
                    put("inclinePercent", JSONObject.NULL)
                    put("resistanceLevel", JSONObject.NULL)
                    put("completed", true)
                    put("suggestedWeightKg", JSONObject.NULL)
                },
            )

            session.put("exercises", exercises)
            val saved = saveSession(config, workoutId, session)
            val favorites = fetchFavorites(config)
            buildSnapshot(config, saved, favorites, exerciseId)
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            snapshotWithError(config, e.message ?: defaultError(config.language))
        }
    }

    /**
     * Marks one workout exercise Completed (stamping endedAt) or reopens it as Active, then saves.
     */
    fun setExerciseStatus(
        workoutExerciseId: Int,
        exerciseId: Long,
        completed: Boolean,
    ): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            val session = getJsonObjectOrNull(config, "/api/workouts/session")
                ?: return snapshotWithError(
                    config,
                    if (config.language == "en") "No active workout." else "Ei käynnissä olevaa treeniä.",
                )
            val workoutId = session.getLong("id")
            val exercises = session.optJSONArray("exercises") ?: JSONArray()
            val target = findWorkoutExercise(exercises, workoutExerciseId, exerciseId)
            val nowIso = Instant.now().toString()
            // When no entry matches, the session is still saved unchanged and a snapshot is
            // returned, with no error reported.
            if (target != null) {
                if (completed) {
                    target.put("status", "Completed")
                    target.put("endedAt", nowIso)
                } else {
                    target.put("status", "Active")
                    if (target.isNull("startedAt") || target.optString("startedAt").isBlank()) {
                        target.put("startedAt", nowIso)
                    }
                    target.put("endedAt", JSONObject.NULL)
                }
            }
            val saved = saveSession(config, workoutId, session)
            val favorites = fetchFavorites(config)
            // After completing, no hint is passed, so the active exercise becomes the last
            // remaining Active entry, or null if there is none.
            buildSnapshot(config, saved, favorites, if (completed) null else exerciseId)
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            snapshotWithError(config, e.message ?: defaultError(config.language))
        }
    }

    fun finishWorkout(
        cmd: WearFinishWorkoutCommand = WearFinishWorkoutCommand(),
    ): WearWorkoutSnapshot {
        val config = authStore.load() ?: return signedOutSnapshot()
        return try {
            val session = getJsonObjectOrNull(config, "/api/workouts/session")
            // With no session, or one already Completed, nothing is posted and the idle snapshot
            // is returned. Repeating the call therefore has no further effect.
            if (session == null || session.optString("status") == "Completed") {
                return buildSnapshot(config, null, fetchFavorites(config), null)
            }
            val workoutId = session.getLong("id")
            val body = JSONObject().apply {
                cmd.endedAtEpochMs?.let { end -> put("endedAt", Instant.ofEpochMilli(end).toString()) }
                // round rounds ties to even, so 312.5 is sent as 312.0 and 313.5 as 314.0. Zero or
                // negative calories are omitted.
                cmd.totalCalories?.takeIf { it > 0.0 }?.let { calories ->
                    put("calories", round(calories))
                }
                // Non-positive heart-rate values are left out of the body rather than sent as 0.
                cmd.avgHeartRateBpm?.takeIf { it > 0 }?.let { bpm ->
                    put("averageHeartRate", bpm)
                }
                cmd.maxHeartRateBpm?.takeIf { it > 0 }?.let { bpm ->
                    put("maximumHeartRate", bpm)
                }
                // The range is inclusive, so 30 and 240 bpm are kept and 25 or 250 are dropped.
                // minimumHeartRate is taken only from the kept samples.
                val validSamples = cmd.heartRateSamples
                    .filter { sample -> sample.bpm in 30..240 }
                if (validSamples.isNotEmpty()) {
                    put("minimumHeartRate", validSamples.minOf { sample -> sample.bpm })
                    put("heartRateSamples", JSONArray().apply {
                        validSamples.forEach { sample ->
                            put(JSONObject().apply {
                                put("recordedAt", Instant.ofEpochMilli(sample.epochMs).toString())
                                put("bpm", sample.bpm)
                            })
                        }
                    })
                }
                // Mark the workout as coming from the watch when it carries any measured data.
                if (validSamples.isNotEmpty()
                    || cmd.avgHeartRateBpm != null
                    || (cmd.totalCalories ?: 0.0) > 0.0
                ) {
                    put("origin", "app.evnolin.fitlog.wear")
                }
            }
            val response = executeJson(
                config,
                "POST",
                "/api/workouts/session/$workoutId/finish",
                body.toString(),
            )
            if (response.code == 401) {
                throw UnauthorizedException(authError(config.language))
            }
            if (response.code !in 200..<300) {
                throw ApiCallException(extractError(response.body, config.language))
            }
            val favorites = fetchFavorites(config)
            // A finished workout is shown as the idle state: no workoutId and no exercises, with
            // the favorites kept.
            WearWorkoutSnapshot(
                signedIn = true,
                language = config.language,
                exercises = emptyList(),
                favorites = favorites,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
        } catch (e: UnauthorizedException) {
            signedOutSnapshot(config.language, e.message)
        } catch (e: Exception) {
            snapshotWithError(config, e.message ?: defaultError(config.language))
        }
    }

    /**
     * PUTs a fixed subset of session fields built from the local JSON; other fields such as status
     * and id are not sent. A missing occurredAt becomes the current time, and absent optional
     * fields are sent as JSON null.
     */
    private fun saveSession(config: WearAuthConfig, workoutId: Long, sessionJson: JSONObject): JSONObject {
        val updateBody = JSONObject().apply {
            put("occurredAt", sessionJson.optString("occurredAt", Instant.now().toString()))
            put("duration", sessionJson.opt("duration") ?: JSONObject.NULL)
            put("calories", sessionJson.opt("calories") ?: JSONObject.NULL)
            put("comments", sessionJson.optString("comments", ""))
            put("routineId", sessionJson.opt("routineId") ?: JSONObject.NULL)
            put("routineDayId", sessionJson.opt("routineDayId") ?: JSONObject.NULL)
            put("exercises", sessionJson.optJSONArray("exercises") ?: JSONArray())
        }
        val response = executeJson(config, "PUT", "/api/workouts/session/$workoutId", updateBody.toString())
        if (response.code == 401) {
            throw UnauthorizedException(authError(config.language))
        }
        if (response.code !in 200..<300) {
            throw ApiCallException(extractError(response.body, config.language))
        }
        // A 2xx reply with an empty body makes this parse throw, which callers turn into the
        // generic error snapshot.
        return JSONObject(response.body)
    }

    /**
     * Finds a workout exercise in two passes: first by its own positive id, then by catalog
     * exerciseId. Archived entries are always skipped.
     */
    private fun findWorkoutExercise(
        exercises: JSONArray,
        workoutExerciseId: Int,
        exerciseId: Long,
    ): JSONObject? {
        if (workoutExerciseId > 0) {
            for (index in 0 until exercises.length()) {
                val ex = exercises.getJSONObject(index)
                if (ex.optBoolean("archived", false)) continue
                if (ex.optInt("id") == workoutExerciseId) return ex
            }
        }

        // In the second pass the first Active match wins; otherwise the last non-archived match is
        // returned. For [A Completed, A Pending] the result is Pending.
        var fallback: JSONObject? = null
        for (index in 0 until exercises.length()) {
            val ex = exercises.getJSONObject(index)
            if (ex.optBoolean("archived", false)) continue
            if (ex.isNull("exerciseId")) continue
            if (ex.optLong("exerciseId") == exerciseId) {
                if (ex.optString("status") == "Active") return ex
                fallback = ex
            }
        }
        return fallback
    }

    /**
     * Returns the frequent-exercises list. If that list is empty or the call fails (other than
     * 401), it falls back to the first search page of 12 exercises. Only the first call's 401 is
     * treated as a sign-out; any failure of the fallback just yields an empty list.
     */
    private fun fetchFavorites(config: WearAuthConfig): List<WearFavoriteExercise> {
        val response = executeJson(config, "GET", "/api/exercises/frequent", null)
        if (response.code == 401) {
            throw UnauthorizedException(authError(config.language))
        }
        val frequent = if (response.code in 200..<300 && response.body.isNotBlank()) {
            // A 2xx body that is not a JSON array throws here and aborts the whole action.
            parseExerciseList(JSONArray(response.body), config.language)
        } else {
            emptyList()
        }
        if (frequent.isNotEmpty()) {
            return frequent
        }

        val fallback = executeJson(
            config,
            "GET",
            "/api/exercises/search?page=1&pageSize=12",
            null,
        )
        if (fallback.code in 200..<300 && fallback.body.isNotBlank()) {
            val items = JSONObject(fallback.body).optJSONArray("items") ?: JSONArray()
            return parseExerciseList(items, config.language)
        }
        return emptyList()
    }

    /**
     * Entries that are not objects are skipped. trackWeight and trackRepetitions default to true
     * when absent.
     */
    private fun parseExerciseList(array: JSONArray, language: String): List<WearFavoriteExercise> {
        val result = ArrayList<WearFavoriteExercise>(array.length())
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            result.add(
                WearFavoriteExercise(
                    id = obj.optLong("id"),
                    name = localizedName(obj.optJSONObject("name"), language),
                    trackWeight = obj.optBoolean("trackWeight", true),
                    trackRepetitions = obj.optBoolean("trackRepetitions", true),
                ),
            )
        }
        return result
    }

    /**
     * Any non-2xx reply or empty body gives null rather than an error, so the exercise is then
     * shown as "#" plus its id.
     */
    private fun fetchExerciseMeta(
        config: WearAuthConfig,
        exerciseId: Long,
    ): WearFavoriteExercise? {
        val response = executeJson(config, "GET", "/api/exercises/$exerciseId", null)
        if (response.code !in 200..<300 || response.body.isBlank()) {
            return null
        }
        val json = JSONObject(response.body)
        return WearFavoriteExercise(
            id = json.optLong("id"),
            name = localizedName(json.optJSONObject("name"), config.language),
            trackWeight = json.optBoolean("trackWeight", true),
            trackRepetitions = json.optBoolean("trackRepetitions", true),
        )
    }

    /**
     * Returns the weight and reps of the last non-archived set from this exercise's previous
     * occurrence, or nulls. Missing fields become 0.0 and 0. For sets [{60, 8}, {65, 6},
     * {archived}] the result is (65.0, 6).
     */
    private fun fetchPreviousSuggestion(
        config: WearAuthConfig,
        workoutId: Long,
        exerciseId: Long,
    ): Pair<Double?, Int?> {
        val response = executeJson(
            config,
            "GET",
            "/api/workouts/$workoutId/previous-exercise/$exerciseId",
            null,
        )
        if (response.code !in 200..<300 || response.body.isBlank()) {
            return null to null
        }
        val json = JSONObject(response.body)
        val sets = json.optJSONArray("sets") ?: return null to null
        var lastWeight: Double? = null
        var lastReps: Int? = null
        for (index in 0 until sets.length()) {
            val set = sets.optJSONObject(index) ?: continue
            if (set.optBoolean("archived", false)) continue
            lastWeight = set.optDouble("weightKg", 0.0)
            lastReps = set.optInt("repetitions", 0)
        }
        return lastWeight to lastReps
    }

    private fun buildSnapshot(
        config: WearAuthConfig,
        sessionJson: JSONObject?,
        favorites: List<WearFavoriteExercise>,
        activeExerciseIdHint: Long?,
    ): WearWorkoutSnapshot {
        // A missing or Completed session becomes the idle snapshot, with no workout fields set.
        if (sessionJson == null || sessionJson.optString("status") == "Completed") {
            return WearWorkoutSnapshot(
                signedIn = true,
                language = config.language,
                exercises = emptyList(),
                favorites = favorites,
                updatedAtEpochMs = System.currentTimeMillis(),
            )
        }

        val workoutId = sessionJson.optLong("id")
        val status = sessionJson.optString("status", "Active")
        val startedAtEpochMs = parseEpochMs(sessionJson.optString("occurredAt"))
        // Starts from the favorites and doubles as a cache. An exercise not in favorites is
        // fetched once per snapshot, even if it appears in several entries.
        val byExerciseId = favorites.associateBy { it.id }.toMutableMap()
        val exercisesJson = sessionJson.optJSONArray("exercises") ?: JSONArray()
        val workoutExercises = ArrayList<WearWorkoutExercise>()

        for (index in 0 until exercisesJson.length()) {
            val exercise = exercisesJson.optJSONObject(index) ?: continue
            if (exercise.optBoolean("archived", false)) continue
            // A null exerciseId is treated as 0, which skips the meta lookup and produces the name
            // "#0".
            val exerciseId = if (exercise.isNull("exerciseId")) 0L else exercise.optLong("exerciseId")
            val meta = if (exerciseId > 0L) {
                byExerciseId[exerciseId] ?: fetchExerciseMeta(config, exerciseId)?.also {
                    byExerciseId[exerciseId] = it
                }
            } else {
                null
            }
            val setsJson = exercise.optJSONArray("sets") ?: JSONArray()
            val sets = ArrayList<WearWorkoutSet>()
            for (setIndex in 0 until setsJson.length()) {
                val set = setsJson.optJSONObject(setIndex) ?: continue
                if (set.optBoolean("archived", false)) continue
                sets.add(
                    WearWorkoutSet(
                        id = set.optInt("id"),
                        weightKg = set.optDouble("weightKg", 0.0),
                        repetitions = set.optInt("repetitions", 0),
                        completed = set.optBoolean("completed", true),
                    ),
                )
            }

            val exerciseStatus = exercise.optString("status", "Pending")
            // The suggestion is the last logged set. Only an Active exercise with no sets queries
            // the previous workout, which costs one extra request per such exercise.
            var suggestedWeight = sets.lastOrNull()?.weightKg
            var suggestedReps = sets.lastOrNull()?.repetitions
            if (sets.isEmpty() && exerciseId > 0L && exerciseStatus == "Active") {
                val (previousWeight, previousReps) = fetchPreviousSuggestion(config, workoutId, exerciseId)
                suggestedWeight = previousWeight
                suggestedReps = previousReps
            }

            workoutExercises.add(
                WearWorkoutExercise(
                    id = exercise.optInt("id"),
                    exerciseId = exerciseId,
                    name = meta?.name ?: "#$exerciseId",
                    status = exerciseStatus,
                    trackWeight = meta?.trackWeight ?: true,
                    trackRepetitions = meta?.trackRepetitions ?: true,
                    suggestedWeightKg = suggestedWeight,
                    suggestedRepetitions = suggestedReps,
                    sets = sets,
                ),
            )
        }

        // The hint wins only if it names an Active exercise. For example, with Active exercises 5
        // then 9, hint 7 gives 9, and hint 5 gives 5.
        val activeExerciseId = activeExerciseIdHint?.takeIf { hint ->
            workoutExercises.any { it.exerciseId == hint && it.status == "Active" }
        } ?: workoutExercises.lastOrNull { it.status == "Active" }?.exerciseId

        return WearWorkoutSnapshot(
            signedIn = true,
            language = config.language,
            workoutId = workoutId,
            workoutStatus = status,
            startedAtEpochMs = startedAtEpochMs,
            activeExerciseId = activeExerciseId,
            exercises = workoutExercises,
            favorites = favorites,
            updatedAtEpochMs = System.currentTimeMillis(),
        )
    }

    /**
     * Reads one JSON object. 204, 404, an empty body or the literal null all mean "none"; a 401
     * signs out, and any other non-2xx status throws with the server's message.
     */
    private fun getJsonObjectOrNull(config: WearAuthConfig, path: String): JSONObject? {
        val response = executeJson(config, "GET", path, null)
        if (response.code == 401) {
            throw UnauthorizedException(authError(config.language))
        }
        if (response.code == 204 || response.code == 404) {
            return null
        }
        if (response.code !in 200..<300) {
            throw ApiCallException(extractError(response.body, config.language))
        }
        val trimmed = response.body.trim()
        if (trimmed.isEmpty() || trimmed == "null") {
            return null
        }
        return JSONObject(trimmed)
    }

    /**
     * Every request goes through here. A missing token signs out at once. After a 401, the request
     * is retried only if a forced refresh produced a different token; otherwise the 401 is
     * returned for the caller to map.
     */
    private fun executeJson(
        config: WearAuthConfig,
        method: String,
        path: String,
        body: String?,
    ): HttpResponse {
        val idToken = authStore.getValidIdToken(forceRefresh = false)
            ?: throw UnauthorizedException(authError(config.language))

        val firstAttempt = sendOnce(config.apiBaseUrl, method, path, body, idToken)
        if (firstAttempt.code == 401) {
            val refreshed = authStore.getValidIdToken(forceRefresh = true)
            if (refreshed != null && refreshed != idToken) {
                return sendOnce(config.apiBaseUrl, method, path, body, refreshed)
            }
        }
        return firstAttempt
    }

    /**
     * Performs one blocking request with a 10 s connect and 15 s read timeout. The body is written
     * as UTF-8 only when present, and the connection is always disconnected.
     */
    private fun sendOnce(
        apiBaseUrl: String,
        method: String,
        path: String,
        body: String?,
        idToken: String,
    ): HttpResponse {
        val connection = (URL("$apiBaseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Authorization", "Bearer $idToken")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }

        try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            val code = connection.responseCode
            // Error replies are read from errorStream. That stream can be null, in which case the
            // body becomes an empty string instead of throwing.
            val stream = if (code in 200..<300) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return HttpResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Re-reads the session and favorites so the error is shown over current state; this costs at
     * least two more requests. If that re-read fails for any reason, a bare signed-in snapshot is
     * used. The given message always replaces any error already on the snapshot.
     */
    private fun snapshotWithError(config: WearAuthConfig, message: String): WearWorkoutSnapshot {
        val fallback = try {
            val session = getJsonObjectOrNull(config, "/api/workouts/session")
            buildSnapshot(config, session, fetchFavorites(config), null)
        } catch (_: Exception) {
            WearWorkoutSnapshot(signedIn = true, language = config.language)
        }
        return fallback.copy(error = message, updatedAtEpochMs = System.currentTimeMillis())
    }

    /**
     * Tries the requested language, then fi, then en, then the first non-blank value under any
     * key. For example, {"de": "Kniebeuge"} with language en yields "Kniebeuge".
     */
    private fun localizedName(nameObj: JSONObject?, language: String): String {
        if (nameObj == null) {
            return ""
        }
        nameObj.optString(language).takeIf { it.isNotBlank() }?.let { return it }
        for (fallback in listOf("fi", "en")) {
            nameObj.optString(fallback).takeIf { it.isNotBlank() }?.let { return it }
        }
        val keys = nameObj.keys()
        while (keys.hasNext()) {
            nameObj.optString(keys.next()).takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    /**
     * Accepts timestamps with an offset, then tries Instant.parse; a blank or unparsable string
     * gives null.
     */
    private fun parseEpochMs(iso: String): Long? {
        if (iso.isBlank()) {
            return null
        }
        return try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                Instant.parse(iso).toEpochMilli()
            } catch (_: Exception) {
                null
            }
        }
    }

    /**
     * Prefers the body's detail field, then title. Anything that is not a JSON object yields the
     * localized default message.
     */
    private fun extractError(body: String, language: String): String {
        return try {
            val json = JSONObject(body)
            json.optString("detail").takeIf { it.isNotBlank() }
                ?: json.optString("title").takeIf { it.isNotBlank() }
                ?: defaultError(language)
        } catch (_: Exception) {
            defaultError(language)
        }
    }

    /**
     * The default language fi applies when no config was loaded.
     */
    private fun signedOutSnapshot(language: String = "fi", error: String? = null): WearWorkoutSnapshot =
        WearWorkoutSnapshot(
            signedIn = false,
            language = language,
            error = error,
            updatedAtEpochMs = System.currentTimeMillis(),
        )

    private fun authError(language: String): String =
        if (language == "en") {
            "Sign in to Fitlog on your phone."
        } else {
            "Kirjaudu Fitlogiin puhelimella."
        }

    private fun defaultError(language: String): String =
        if (language == "en") "Connection failed." else "Yhteys epäonnistui."

    /**
     * A distinct type so each action's first catch can route auth failures to a signed-out
     * snapshot instead of an error snapshot.
     */
    private class UnauthorizedException(message: String) : Exception(message)

    private class ApiCallException(message: String) : Exception(message)

    /**
     * body is never null; sendOnce substitutes an empty string when there is no stream to read.
     */
    private data class HttpResponse(val code: Int, val body: String)
}
