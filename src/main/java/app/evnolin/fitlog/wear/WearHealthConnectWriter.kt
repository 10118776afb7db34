/*
 * Converts a finished-workout command from the watch into Health Connect records and inserts them
 * in one batch. writeWorkout first checks the OS level, a usable time window and SDK availability.
 * It then reads the granted permissions once and builds a session, a total-calories record and a
 * heart-rate series that share one time span, one zone offset and one watch-device metadata. Only
 * record types whose write permission is granted are added.
 */
package app.evnolin.fitlog.wear

import android.content.Context
import android.os.Build

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy

import app.evnolin.fitlog.wear.shared.WearFinishWorkoutCommand

import java.time.Instant
import java.time.ZoneId

/**
 * Writes watch workout metadata to Health Connect.
 */
object WearHealthConnectWriter {
    suspend fun writeWorkout(
        context: Context,
        cmd: WearFinishWorkoutCommand
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        // A missing start time ends the call. A missing end time falls back to the current clock,
        // so the window runs from start until now.
        val start = cmd.startedAtEpochMs ?: return
        val end = cmd.endedAtEpochMs ?: System.currentTimeMillis()
        // Rejects empty or inverted windows; for example, start 1000 and end 1000 writes nothing.
        if (end <= start) return

        // A status check that throws is treated like an unavailable SDK and returns quietly.
        val status = runCatching { HealthConnectClient.getSdkStatus(context) }.getOrNull() ?: return
        if (status != HealthConnectClient.SDK_AVAILABLE) return

        // Any exception from the permission lookup or the insert is caught and discarded here, so
        // the caller never sees a failure.
        runCatching {
            val client = HealthConnectClient.getOrCreate(context)
            val granted = client.permissionController.getGrantedPermissions()

            val zone = ZoneId.systemDefault()
            // The offset is taken at the start instant and reused as the end offset of every
            // record.
            val startZone = zone.rules.getOffset(Instant.ofEpochMilli(start))
            val startInstant = Instant.ofEpochMilli(start)
            val endInstant = Instant.ofEpochMilli(end)
            val metadata = Metadata.autoRecorded(
                Device(type = Device.TYPE_WATCH)
            )

            val records = mutableListOf<Record>()

            // Each record type is written only when its write permission has been granted.
            if (granted.contains(HealthPermission.getWritePermission(ExerciseSessionRecord::class))) {
                records.add(
                    ExerciseSessionRecord(
                        startTime = startInstant,
                        startZoneOffset = startZone,
                        endTime = endInstant,
                        endZoneOffset = startZone,
                        metadata = metadata,
                        exerciseType = ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING,
                        title = "Fitlog"
                    )
                )
            }

            cmd.totalCalories?.let { cal ->
                if (cal > 0.0 && granted.contains(HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class))) {
                    records.add(
                        TotalCaloriesBurnedRecord(
                            startTime = startInstant,
                            startZoneOffset = startZone,
                            endTime = endInstant,
                            endZoneOffset = startZone,
                            energy = Energy.kilocalories(cal),
                            metadata = metadata
                        )
                    )
                }
            }

            // Keeps samples inside the inclusive window with 30 to 240 bpm, then orders them by
            // time. A 25 bpm reading, or one taken after the end, is dropped.
            val hrSamples = cmd.heartRateSamples
                .filter { it.epochMs in start..end && it.bpm in 30..240 }
                .sortedBy { it.epochMs }
                .map { HeartRateRecord.Sample(time = Instant.ofEpochMilli(it.epochMs), beatsPerMinute = it.bpm.toLong()) }
            if (hrSamples.isNotEmpty() && granted.contains(HealthPermission.getWritePermission(HeartRateRecord::class))) {
                records.add(
                    HeartRateRecord(
                        startTime = startInstant,
                        startZoneOffset = startZone,
                        endTime = endInstant,
                        endZoneOffset = startZone,
                        samples = hrSamples,
                        metadata = metadata
                    )
                )
            }

            // Nothing is inserted when no record type qualified; otherwise all records go in one
            // call.
            if (records.isNotEmpty()) {
                client.insertRecords(records)
            }
        }
    }
}
