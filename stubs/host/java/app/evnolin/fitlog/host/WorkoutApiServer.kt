/*
 * STAND-IN for the workout REST API behind FitlogWearApiClient: an HTTP server on a free port of
 * this machine's loopback address. It keeps workout sessions in memory, loads its exercise
 * catalogue from exercises.json, accepts only the bearer token it was started with, and answers
 * the paths the client calls with the status codes and bodies the client reads ({title, detail}
 * on errors).
 */
package app.evnolin.fitlog.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class WorkoutApiServer(private val token: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val catalogue: List<JSONObject> = javaClass.getResourceAsStream("/exercises.json")!!
        .bufferedReader().use { JSONArray(it.readText()) }.let { array -> List(array.length()) { array.getJSONObject(it) } }
    private val sessions = mutableListOf<JSONObject>()
    private var lastId = 0L

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** A copy of the session with this id, as the server keeps it. */
    @Synchronized
    fun session(id: Long): JSONObject? = sessions.firstOrNull { it.getLong("id") == id }?.let { JSONObject(it.toString()) }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (code, body) = synchronized(this) {
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
                error(401, "Unauthorized", "The access token is missing or not valid.")
            } else {
                route(exchange.requestMethod, exchange.requestURI, exchange.requestBody.bufferedReader().readText())
            }
        }
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes?.size?.toLong() ?: -1L)
        bytes?.let { exchange.responseBody.write(it) }
    }

    private fun route(method: String, uri: URI, text: String): Pair<Int, Any?> {
        val path = uri.path
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        Regex("/api/workouts/session/(\\d+)(/finish)?").matchEntire(path)?.let { match ->
            val session = sessions.firstOrNull { it.getLong("id") == match.groupValues[1].toLong() && it.getString("status") == "Active" }
                ?: return error(404, "Not Found", "No active workout with that id.")
            return when {
                method == "PUT" && match.groupValues[2].isEmpty() -> update(session, body)
                method == "POST" && match.groupValues[2].isNotEmpty() -> finish(session, body)
                else -> error(405, "Method Not Allowed", null)
            }
        }
        Regex("/api/workouts/(\\d+)/previous-exercise/(\\d+)").matchEntire(path)?.let { match ->
            return previousExercise(match.groupValues[1].toLong(), match.groupValues[2].toLong())
        }
        Regex("/api/exercises/(\\d+)").matchEntire(path)?.let { match ->
            return catalogue.firstOrNull { it.getLong("id") == match.groupValues[1].toLong() }?.let { 200 to it }
                ?: error(404, "Not Found", "No exercise with that id.")
        }
        return when ("$method $path") {
            "GET /api/workouts/session" -> sessions.lastOrNull { it.getString("status") == "Active" }?.let { 200 to it } ?: (204 to null)
            "POST /api/workouts/session/start" -> start(body)
            "GET /api/exercises/frequent" -> 200 to JSONArray(frequent())
            "GET /api/exercises/search" -> search(uri.rawQuery.orEmpty())
            else -> error(404, "Not Found", "No such path.")
        }
    }

    private fun start(body: JSONObject): Pair<Int, Any?> {
        if (sessions.any { it.getString("status") == "Active" }) {
            return error(409, "Conflict", "A workout is already in progress.")
        }
        val session = JSONObject()
            .put("id", ++lastId)
            .put("status", "Active")
            .put("occurredAt", body.optString("occurredAt", Instant.now().toString()))
            .put("comments", body.optString("comments", ""))
            .put("duration", JSONObject.NULL)
            .put("calories", JSONObject.NULL)
            .put("routineId", JSONObject.NULL)
            .put("routineDayId", JSONObject.NULL)
            .put("exercises", JSONArray())
        val (code, result) = update(session, body)
        if (code == 200) sessions += session
        return (if (code == 200) 201 else code) to result
    }

    /** Takes the editable fields and gives ids to new exercises and sets. */
    private fun update(session: JSONObject, body: JSONObject): Pair<Int, Any?> {
        val exercises = body.optJSONArray("exercises") ?: JSONArray()
        for (index in 0 until exercises.length()) {
            val exercise = exercises.getJSONObject(index)
            val exerciseId = exercise.optLong("exerciseId")
            if (catalogue.none { it.getLong("id") == exerciseId }) {
                return error(400, "Bad Request", "Unknown exercise $exerciseId.")
            }
            if (exercise.optLong("id") <= 0L) exercise.put("id", ++lastId)
            val sets = exercise.optJSONArray("sets") ?: JSONArray().also { exercise.put("sets", it) }
            for (setIndex in 0 until sets.length()) {
                val set = sets.getJSONObject(setIndex)
                if (set.optLong("id") <= 0L) set.put("id", ++lastId)
            }
        }
        for (key in listOf("occurredAt", "duration", "calories", "comments", "routineId", "routineDayId")) {
            if (body.has(key)) session.put(key, body.get(key))
        }
        session.put("exercises", exercises)
        return 200 to session
    }

    private fun finish(session: JSONObject, body: JSONObject): Pair<Int, Any?> {
        session.put("status", "Completed").put("endedAt", body.optString("endedAt", Instant.now().toString()))
        for (key in listOf("calories", "averageHeartRate", "maximumHeartRate", "minimumHeartRate", "heartRateSamples", "origin")) {
            if (body.has(key)) session.put(key, body.get(key))
        }
        return 200 to session
    }

    /** The catalogue's exercises that finished workouts hold, the most used first. */
    private fun frequent(): List<JSONObject> = sessions.filter { it.getString("status") == "Completed" }
        .flatMap { session -> entries(session).map { it.getLong("exerciseId") } }
        .groupingBy { it }.eachCount()
        .entries.sortedWith(compareByDescending<Map.Entry<Long, Int>> { it.value }.thenBy { it.key })
        .mapNotNull { (id, _) -> catalogue.firstOrNull { it.getLong("id") == id } }

    private fun search(query: String): Pair<Int, Any?> {
        val params = query.split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
        val page = params["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = params["pageSize"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val items = catalogue.drop((page - 1) * pageSize).take(pageSize)
        return 200 to JSONObject().put("items", JSONArray(items)).put("page", page).put("pageSize", pageSize)
            .put("totalCount", catalogue.size)
    }

    /** That exercise in the latest finished workout other than this one. */
    private fun previousExercise(workoutId: Long, exerciseId: Long): Pair<Int, Any?> = sessions
        .filter { it.getLong("id") != workoutId && it.getString("status") == "Completed" }
        .sortedWith(compareBy({ it.getString("occurredAt") }, { it.getLong("id") }))
        .lastNotNullOf { session -> entries(session).lastOrNull { it.getLong("exerciseId") == exerciseId } }
        ?.let { 200 to it } ?: (204 to null)

    private fun entries(session: JSONObject): List<JSONObject> {
        val exercises = session.getJSONArray("exercises")
        return List(exercises.length()) { exercises.getJSONObject(it) }.filter { !it.optBoolean("archived", false) }
    }

    private fun <T, R : Any> List<T>.lastNotNullOf(transform: (T) -> R?): R? = asReversed().firstNotNullOfOrNull(transform)

    private fun error(code: Int, title: String, detail: String?): Pair<Int, Any?> =
        code to JSONObject().put("title", title).put("detail", detail ?: JSONObject.NULL)
}
