/*
 * Exports raw Health Connect records for a time range into one JSON file, with header metadata,
 * one array of records per kind and a count for each kind. `write` connects a live client to
 * `writeRecords` through two lambdas: one returns the currently granted permissions and one reads
 * a single page of records. `writeRecords` keeps only the kinds whose read permission is in
 * `granted`. It then pages through each kind in map order, checking the live permissions around
 * every read. The result maps each exported kind to its record count.
 */
package app.evnolin.fitlog

import android.util.JsonWriter
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.io.File
import java.time.Instant
import kotlin.reflect.KClass

object HealthRawExporter {
    /**
     * The lambdas capture `health`, `from` and `until`, so each page is read with the same range
     * that is written into the header.
     */
    suspend fun write(
        health: HealthConnectClient,
        file: File,
        types: Map<String, KClass<out Record>>,
        granted: Set<String>,
        from: Instant,
        until: Instant,
        timeZone: String,
    ): Map<String, Long> = writeRecords(
        file = file,
        types = types,
        granted = granted,
        from = from,
        until = until,
        timeZone = timeZone,
        permissions = { health.permissionController.getGrantedPermissions() },
        read = { type, token ->
            health.readPage(type, from, until, token)
        }
    )

    internal suspend fun writeRecords(
        file: File,
        types: Map<String, KClass<out Record>>,
        granted: Set<String>,
        from: Instant,
        until: Instant,
        timeZone: String,
        permissions: suspend () -> Set<String>,
        read: suspend (KClass<out Record>, String?) -> Pair<List<Record>, String?>,
    ): Map<String, Long> {
        // Filters against the `granted` snapshot passed in, not the live grants. Kinds dropped
        // here are listed under `skippedKindsWithoutPermission`.
        val included = types.filterValues { type ->
            HealthPermission.getReadPermission(type) in granted
        }
        // Throws `IllegalStateException` before the file is opened, so the file is left untouched
        // when no kind is readable.
        check(included.isNotEmpty()) { "No read permissions" }
        // Insertion order follows `included`, so `recordCounts` lists kinds in the same order as
        // `recordTypes`.
        val counts = linkedMapOf<String, Long>()
        // If any check or read throws, `use` still closes the writer, leaving truncated JSON
        // without `complete`.
        file.bufferedWriter().use { out ->
        JsonWriter(out).use { json ->
        with(json) {
            beginObject()
            name("format").value("fitlog-health-connect-sdk-export")
            name("formatVersion").value(1L)
            name("sdkVersion").value("androidx.health.connect:connect-client:1.1.0")
            name("startedAt").value(Instant.now().toString())
            name("fromInclusive").value(from.toString())
            name("untilExclusive").value(until.toString())
            name("timeZone").value(timeZone)
            // Taken from the `granted` snapshot rather than queried again.
            name("historyPermissionGranted").value(
                HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY in granted
            )
            name("selection").value(
                "Health Connect TimeRangeFilter.between; full returned records, including overlapping intervals"
            )
            name("consistency").value(
                "Paged SDK reads; source data may change while exporting"
            )
            name("includedKinds")
            RawHealthJson.write(this, included.keys)
            name("skippedKindsWithoutPermission")
            RawHealthJson.write(this, types.keys - included.keys)
            name("recordTypes")
            beginObject()
            included.forEach { (kind, type) ->
                val permissionName = HealthPermission.getReadPermission(type)
                name(kind)
                beginArray()
                var count = 0L
                var token: String? = null
                // The permission is re-checked before every page and once after the last one.
                do {
                    // A revocation aborts the whole export, not just this kind.
                    check(permissionName in permissions()) { "Read permission revoked" }
                    val page = read(type, token)
                    page.first.forEach { record ->
                        RawHealthJson.write(this, record)
                        count++
                    }
                    // A null token ends paging. A kind with no records still makes one read and
                    // writes an empty array.
                    token = page.second
                } while (token != null)
                // Catches a revocation that happens during the final page read.
                check(permissionName in permissions()) { "Read permission revoked" }
                endArray()
                counts[kind] = count
            }
            endObject()
            name("recordCounts")
            beginObject()
            counts.forEach { (kind, count) -> name(kind).value(count) }
            endObject()
            name("completedAt").value(Instant.now().toString())
            // This is reached only after every included kind has been fully paged. Readers can use
            // it to tell a finished file from an aborted one.
            name("complete").value(true)
            endObject()
        }
        }
        }
        return counts
    }

    private suspend fun <T : Record> HealthConnectClient.readPage(
        type: KClass<T>,
        from: Instant,
        until: Instant,
        pageToken: String?,
    ): Pair<List<T>, String?> {
        // Each request asks for up to 500 records. For example, 1,200 matching records take three
        // reads, with the token carrying the position between them.
        val result = readRecords(
            ReadRecordsRequest(
                recordType = type,
                timeRangeFilter = TimeRangeFilter.between(from, until),
                pageSize = 500,
                pageToken = pageToken,
            )
        )
        return result.records to result.pageToken
    }
}
