/*
 * Drives the FitlogHealthConnect plugin through PhoneHost against the host from
 * HealthConnectHost.current(), checking status, permission requests, paged and incremental reads,
 * raw export, disconnect and settings. Plain calls go through call(), whose answer holds either
 * data or an error code. Calls that wait on a screen, the permission dialog or the document
 * picker, are posted instead; the screen is answered and only then is the callback's answer read,
 * so that order matters in each test. Records are inserted straight into the host client and
 * referred to by the ids it returns.
 */
package app.evnolin.fitlog

import android.app.Application
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ApplicationProvider
import app.evnolin.fitlog.host.HealthConnectHost
import app.evnolin.fitlog.host.PhoneHost
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The FitlogHealthConnect plugin, called through the Capacitor bridge as the web layer calls it. */
@RunWith(RobolectricTestRunner::class)
class FitlogHealthConnectPluginTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val health = HealthConnectHost.current()
    private val phone = PhoneHost()
    /**
     * Truncated to whole seconds, so record times built from it carry no sub-second part; weight
     * and heartRate place every record relative to this one instant.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    @After
    fun close() = phone.close()

    private fun call(method: String, options: JSONObject = JSONObject()) = phone.call("FitlogHealthConnect", method, options)

    private fun JSONObject.data() = getJSONObject("data")

    private fun JSONObject.errorCode() = getJSONObject("error").getString("code")

    private fun grantRead(vararg kinds: kotlin.reflect.KClass<out androidx.health.connect.client.records.Record>) =
        health.permissions.grantPermissions(kinds.map { HealthPermission.getReadPermission(it) }.toSet())

    private fun insert(vararg records: androidx.health.connect.client.records.Record): List<String> =
        runBlocking { health.client.insertRecords(records.toList()).recordIdsList }

    private fun weight(daysAgo: Long, kg: Double) =
        WeightRecord(now.minus(daysAgo, ChronoUnit.DAYS), ZoneOffset.UTC, Mass.kilograms(kg), Metadata.manualEntry())

    /**
     * A one-minute record starting hoursAgo before now, with a single sample at its midpoint
     * carrying bpm.
     */
    private fun heartRate(hoursAgo: Long, bpm: Long): HeartRateRecord {
        val start = now.minus(hoursAgo, ChronoUnit.HOURS)
        return HeartRateRecord(
            start, ZoneOffset.UTC, start.plusSeconds(60), ZoneOffset.UTC,
            listOf(HeartRateRecord.Sample(start.plusSeconds(30), bpm)), Metadata.manualEntry(),
        )
    }

    private fun ids(array: JSONArray) = List(array.length()) { array.getJSONObject(it).getString("id") }

    @Test
    fun statusReportsAvailabilityGrantsAndHistory() {
        grantRead(WeightRecord::class, StepsRecord::class)

        val status = call("status").data()

        assertEquals("available", status.getString("availability"))
        assertTrue(status.getBoolean("weight"))
        assertFalse(status.getBoolean("exercise"))
        // The order of granted is checked, not just its members.
        assertEquals(listOf("Weight", "Steps"), List(status.getJSONArray("granted").length()) { status.getJSONArray("granted").getString(it) })
        assertTrue(status.getBoolean("historyAvailable"))
        assertFalse(status.getBoolean("historyGranted"))
    }

    @Test
    fun requestReadPermissionsOpensTheScreenAndAnswersWithTheNewStatus() {
        val callbackId = phone.post(
            "FitlogHealthConnect",
            "requestReadPermissions",
            JSONObject().put("weight", true).put("kinds", JSONArray(listOf("Steps", "Unknown"))).put("history", true),
        )
        // The permission screen is answered before the posted call's answer is read; "Unknown" in
        // kinds is left out of granted rather than failing the request.
        phone.answerPermissionScreen(grant = true)

        val status = phone.answer(callbackId).data()
        assertEquals(listOf("Weight", "Steps"), List(status.getJSONArray("granted").length()) { status.getJSONArray("granted").getString(it) })
        assertTrue(status.getBoolean("historyGranted"))

        // A second request asking only for HeartRate keeps the grants from the first, so granted
        // grows to three kinds.
        val second = phone.post("FitlogHealthConnect", "requestReadPermissions", JSONObject().put("kinds", JSONArray(listOf("HeartRate"))))
        phone.answerPermissionScreen(grant = true)
        val granted = phone.answer(second).data().getJSONArray("granted")
        assertEquals(listOf("Weight", "Steps", "HeartRate"), List(granted.length()) { granted.getString(it) })
    }

    @Test
    fun requestReadPermissionsRefusesWhatItCannotAsk() {
        // A request whose only kind is unknown has nothing to ask for and fails with
        // HEALTH_PERMISSION, while in the previous test an unknown kind beside known ones was just
        // dropped.
        assertEquals("HEALTH_PERMISSION", call("requestReadPermissions", JSONObject().put("kinds", JSONArray(listOf("Unknown")))).errorCode())

        health.historyAvailable = false
        assertEquals("HEALTH_HISTORY_UNAVAILABLE", call("requestReadPermissions", JSONObject().put("history", true)).errorCode())

        // This request stays open until its screen is answered, and while it is open another
        // request fails with HEALTH_BUSY; denying afterwards still answers the open call with a
        // status, where exercise is false.
        val open = phone.post("FitlogHealthConnect", "requestReadPermissions", JSONObject().put("exercise", true))
        assertEquals("HEALTH_BUSY", call("requestReadPermissions", JSONObject().put("weight", true)).errorCode())
        phone.answerPermissionScreen(grant = false)
        assertFalse(phone.answer(open).data().getBoolean("exercise"))

        // With the SDK unavailable, status still answers and reports it, while requests fail.
        health.sdkStatus = HealthConnectClient.SDK_UNAVAILABLE
        assertEquals("unavailable", call("status").data().getString("availability"))
        assertEquals("HEALTH_UNAVAILABLE", call("requestReadPermissions", JSONObject().put("weight", true)).errorCode())
    }

    @Test
    fun readGivesASnapshotInPagesThenChangesSinceItsToken() {
        grantRead(WeightRecord::class, HeartRateRecord::class)
        // The 40-day-old weight is left out of the snapshot below, so the snapshot covers only a
        // recent window; it holds the 2-day and 1-day weights, oldest first, hence 80.1 at index
        // 1.
        val weights = insert(weight(2, 80.5), weight(1, 80.1), weight(40, 82.0))
        insert(heartRate(3, 120), heartRate(2, 130))

        val snapshot = call("read", JSONObject().put("kind", "Weight")).data()
        assertEquals(weights.take(2).toSet(), ids(snapshot.getJSONArray("records")).toSet())
        assertEquals(80.1, snapshot.getJSONArray("records").getJSONObject(1).getDouble("kilograms"), 0.0)
        assertTrue(snapshot.getBoolean("snapshotComplete"))
        // Kept to ask later for the changes made after this snapshot.
        val token = snapshot.getString("token")

        // Two heart-rate records give more = true after the first page, so a page holds fewer than
        // two here; continuing needs all four snapshot values passed back with the same kind.
        val first = call("read", JSONObject().put("kind", "HeartRate")).data()
        assertTrue(first.getBoolean("more"))
        val next = call(
            "read",
            JSONObject().put("kind", "HeartRate").put("snapshotToken", first.getString("snapshotToken"))
                .put("snapshotFrom", first.getString("snapshotFrom")).put("snapshotUntil", first.getString("snapshotUntil"))
                .put("pageToken", first.getString("pageToken")),
        ).data()
        assertTrue(next.getBoolean("snapshotComplete"))
        // The second page holds the 2-hours-ago record, whose only sample is 130.
        assertEquals(130, next.getJSONArray("records").getJSONObject(0).getJSONArray("samples").getJSONObject(0).getInt("value"))

        val added = insert(weight(0, 79.9)).single()
        runBlocking { health.client.deleteRecords(WeightRecord::class, listOf(weights[0]), emptyList()) }
        // Reading with the snapshot's token returns only what changed since: the new weight as a
        // record and the deleted one in deletedIds, with reset false and no paging token.
        val changes = call("read", JSONObject().put("kind", "Weight").put("token", token)).data()
        assertEquals(listOf(added), ids(changes.getJSONArray("records")))
        assertEquals(weights[0], changes.getJSONArray("deletedIds").getString(0))
        assertFalse(changes.getBoolean("reset"))
        assertFalse(changes.has("snapshotToken"))

        // Once the host expires the token, reading with it resets and returns a new snapshot of 2
        // records, the 1-day and 0-day weights, since the 2-day one was deleted and the 40-day one
        // is outside the window.
        health.fake.expireToken(changes.getString("token"))
        val reset = call("read", JSONObject().put("kind", "Weight").put("token", changes.getString("token"))).data()
        assertTrue(reset.getBoolean("reset"))
        assertEquals(2, reset.getJSONArray("records").length())
    }

    @Test
    fun readRefusesUnknownKindsAndKindsWithoutPermission() {
        grantRead(WeightRecord::class)
        // An unknown kind and a known but ungranted kind fail with the same code.
        assertEquals("HEALTH_UNAVAILABLE", call("read", JSONObject().put("kind", "Mood")).errorCode())
        assertEquals("HEALTH_UNAVAILABLE", call("read", JSONObject().put("kind", "Steps")).errorCode())
    }

    @Test
    fun exportRawWritesEveryReadableKindToThePickedDocument() {
        val permissions = phone.post(
            "FitlogHealthConnect",
            "requestReadPermissions",
            JSONObject().put("weight", true).put("kinds", JSONArray(listOf("HeartRate"))),
        )
        phone.answerPermissionScreen(grant = true)
        phone.answer(permissions)
        insert(weight(2, 80.5), weight(1, 80.1))
        insert(heartRate(3, 120))
        val picked = File(app.filesDir, "picked.json")
        val range = JSONObject().put("from", now.minus(7, ChronoUnit.DAYS).toString()).put("until", now.toString())
            .put("timeZone", "Europe/Helsinki")

        val callbackId = phone.post("FitlogHealthConnect", "exportRaw", range)
        val picker = phone.answerDocumentPicker(picked)
        val result = phone.answer(callbackId).data()

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertFalse(result.getBoolean("cancelled"))
        // recordCount is 3: two weights plus one heart-rate record, all within the seven-day
        // range.
        assertEquals(3, result.getInt("recordCount"))
        assertTrue(result.getString("fileName").startsWith("health-connect-raw_"))
        val document = JSONObject(picked.readText())
        assertTrue(document.getBoolean("complete"))
        assertEquals(2, document.getJSONObject("recordCounts").getInt("Weight"))
        assertEquals(1, document.getJSONObject("recordTypes").getJSONArray("HeartRate").length())
        // The export leaves no file with its temporary prefix behind in the cache directory.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("fitlog-health-export-") })

        val cancelled = phone.post("FitlogHealthConnect", "exportRaw", range)
        // Answering the picker with null cancels; the call then answers cancelled = true rather
        // than an error.
        phone.answerDocumentPicker(null)
        assertTrue(phone.answer(cancelled).data().getBoolean("cancelled"))

        // The range is copied before until is changed, so range itself stays as it was; an until
        // that is not an instant fails with HEALTH_EXPORT_RANGE.
        assertEquals("HEALTH_EXPORT_RANGE", call("exportRaw", JSONObject(range.toString()).put("until", "yesterday")).errorCode())
    }

    @Test
    fun disconnectRevokesAllAndOpenSettingsStartsHealthConnectSettings() {
        grantRead(WeightRecord::class)

        call("disconnect")
        assertEquals(0, call("status").data().getJSONArray("granted").length())

        call("openSettings")
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(phone.activity).nextStartedActivity.action)
    }
}
