package app.evnolin.fitlog

import android.app.Application
import android.content.Intent
import android.net.Uri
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
        assertEquals(listOf("Weight", "Steps"), List(status.getJSONArray("granted").length()) { status.getJSONArray("granted").getString(it) })
        assertTrue(status.getBoolean("historyAvailable"))
        assertFalse(status.getBoolean("historyGranted"))
    }
}
