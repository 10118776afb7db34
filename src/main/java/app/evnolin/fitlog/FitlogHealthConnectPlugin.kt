/*
 * Bridges Health Connect to a Capacitor web layer. It reports availability and read grants,
 * requests permissions, reads one record kind at a time as either a paged snapshot or a
 * change-token delta, and exports raw records to a JSON document the user picks. Plugin methods
 * run on one main-thread coroutine scope and turn failures into coded rejections. Permission
 * requests and exports share the pending-call fields, so only one activity-result flow is open at
 * a time, and the launchers registered in load finish the stored call. An export writes a cache
 * file first, then copies it into the chosen document.
 */
package app.evnolin.fitlog

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

@CapacitorPlugin(name = "FitlogHealthConnect")
class FitlogHealthConnectPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * keeps call resolution and launcher use on the main thread; blocking file and provider work
     * is moved to Dispatchers.IO explicitly, and handleOnDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Both launchers are assigned only in load, so any use before load throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<Set<String>>
    private lateinit var exportLauncher: ActivityResultLauncher<String>
    /**
     * A non-null value marks an open flow; requestReadPermissions and exportRaw check both fields
     * and reject with HEALTH_BUSY while either is set.
     */
    private var permissionCall: PluginCall? = null
    private var exportCall: PluginCall? = null
    /**
     * State handed from exportRaw to the document callback: the temporary file, the suggested name
     * and the per-kind counts returned by HealthRawExporter.write; clearExport resets all of them
     * except the name, which the next export overwrites before use.
     */
    private var exportFile: File? = null
    private var exportName = ""
    private var exportCounts = emptyMap<String, Long>()
    /**
     * Maps the kind names used by callers to record classes; read and the kinds option resolve
     * names through it, and its insertion order sets the order of the granted list in
     * statusResult.
     */
    private val types: Map<String, KClass<out Record>> = mapOf(
        "Weight" to WeightRecord::class,
        "Exercise" to ExerciseSessionRecord::class,
        "Height" to HeightRecord::class,
        "BodyFat" to BodyFatRecord::class,
        "Steps" to StepsRecord::class,
        "Distance" to DistanceRecord::class,
        "ActiveCalories" to ActiveCaloriesBurnedRecord::class,
        "TotalCalories" to TotalCaloriesBurnedRecord::class,
        "BasalMetabolicRate" to BasalMetabolicRateRecord::class,
        "HeartRate" to HeartRateRecord::class,
        "RestingHeartRate" to RestingHeartRateRecord::class,
        "OxygenSaturation" to OxygenSaturationRecord::class,
        "RespiratoryRate" to RespiratoryRateRecord::class,
        "BodyTemperature" to BodyTemperatureRecord::class,
        "BloodPressure" to BloodPressureRecord::class,
        "Sleep" to SleepSessionRecord::class,
    )

    override fun load() {
        // Deletes export files left in the cache by an earlier run; the prefix and suffix match
        // File.createTempFile in exportRaw, and listFiles returns null when the directory cannot
        // be listed, hence the safe calls.
        context.cacheDir.listFiles()
            ?.filter {
                it.name.startsWith("fitlog-health-export-") &&
                    it.name.endsWith(".json")
            }
            ?.forEach(File::delete)

        // registerForActivityResult has to be called before the activity is started, which is why
        // both launchers are created here rather than when a method first needs them.
        permissionLauncher = activity.registerForActivityResult(
            PermissionController.createRequestPermissionResultContract(),
        ) {
            // The granted set passed to this callback is ignored; statusResult queries the grants
            // again, so the caller sees the real state whether the user accepted, declined or
            // changed only some permissions, and the field is cleared so a new request can start.
            permissionCall?.let { active ->
                run(active) { active.resolve(statusResult()) }
            }
            permissionCall = null
        }
        exportLauncher = activity.registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/json"),
        ) { uri ->
            val active = exportCall ?: return@registerForActivityResult
            // A null URI means the picker was dismissed; this resolves with cancelled true rather
            // than rejecting, and the temporary file is deleted.
            if (uri == null) {
                clearExport()
                active.resolve(JSObject().put("cancelled", true))
                return@registerForActivityResult
            }
            scope.launch {
                try {
                    // checkNotNull throws if the temporary file is gone, which takes the same
                    // delete-and-reject path as a write failure.
                    val file = checkNotNull(exportFile)
                    // Counts are read before the finally block, where clearExport empties them.
                    val counts = exportCounts
                    val fileName = withContext(Dispatchers.IO) {
                        // A null output stream becomes an error, so the catch below deletes the
                        // document and rejects.
                        context.contentResolver.openOutputStream(uri, "w")
                            ?.use { output ->
                                file.inputStream().use { it.copyTo(output) }
                            } ?: error("Destination unavailable")
                        (
                            try {
                                // The provider's display name is preferred because the stored name
                                // may differ from the suggestion; if the query throws, returns no
                                // row or yields null, the suggested exportName is reported.
                                context.contentResolver.query(
                                    uri,
                                    arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                                    null,
                                    null,
                                    null,
                                )?.use { cursor ->
                                    if (cursor.moveToFirst()) cursor.getString(0) else null
                                }
                            } catch (_: Exception) {
                                null
                            }
                            ) ?: exportName
                    }
                    // recordCount is the sum of the per-kind counts, so counts of Weight 3 and
                    // Steps 10 give 13.
                    active.resolve(
                        JSObject()
                            .put("cancelled", false)
                            .put("fileName", fileName)
                            .put("recordCount", counts.values.sum())
                            .put("recordCounts", JSObject().also { result ->
                                counts.forEach { (kind, count) -> result.put(kind, count) }
                            }),
                    )
                } catch (_: Exception) {
                    // Best effort removal of the partially written document
                    try {
                        DocumentsContract.deleteDocument(context.contentResolver, uri)
                    } catch (_: Exception) {
                    }
                    // The document is deleted before rejecting so the caller is not left with a
                    // partial file, and deletion errors are swallowed so this rejection always
                    // goes out.
                    active.reject("Raw export could not be saved", "HEALTH_EXPORT_SAVE")
                } finally {
                    // Runs on both outcomes, so the temporary file is removed and the pending call
                    // cleared even after a rejection.
                    clearExport()
                }
            }
        }
    }

    /**
     * Each step tolerates an empty state, so this can run when no export is open, as it does from
     * exportRaw's early exits and handleOnDestroy.
     */
    private fun clearExport() {
        exportFile?.delete()
        exportFile = null
        exportCall = null
        exportCounts = emptyMap()
    }

    /**
     * API levels below 28 are reported as unavailable without asking the SDK.
     */
    private fun available() =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) HealthConnectClient.SDK_UNAVAILABLE
        else HealthConnectClient.getSdkStatus(context)

    /**
     * A failed check throws IllegalStateException, which run maps to HEALTH_UNAVAILABLE and
     * exportRaw maps to HEALTH_EXPORT_FAILED.
     */
    private fun client(): HealthConnectClient {
        check(available() == HealthConnectClient.SDK_AVAILABLE) {
            "Health Connect is unavailable or needs an update"
        }
        return HealthConnectClient.getOrCreate(context)
    }

    /**
     * SecurityException is caught before the general Exception clause; swapped, every revoked
     * permission would be reported as HEALTH_UNAVAILABLE instead of HEALTH_PERMISSION.
     */
    private fun run(call: PluginCall, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (_: SecurityException) {
                call.reject("Health Connect permission was denied or revoked", "HEALTH_PERMISSION")
            } catch (_: Exception) {
                call.reject("Health Connect operation failed. Check availability and permissions.", "HEALTH_UNAVAILABLE")
            }
        }
    }

    /**
     * When the SDK is not available the granted set is empty, so every permission flag comes out
     * false and historyAvailable short-circuits without creating a client.
     */
    private suspend fun statusResult(): JSObject {
        val status = available()
        val granted = if (status != HealthConnectClient.SDK_AVAILABLE) emptySet()
        else client().permissionController.getGrantedPermissions()
        return JSObject().put(
            "availability",
            when (status) {
                HealthConnectClient.SDK_AVAILABLE -> "available"
                HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "updateRequired"
                else -> "unavailable"
            },
        )
            .put("weight", granted.contains(HealthPermission.getReadPermission(WeightRecord::class)))
            .put("exercise", granted.contains(HealthPermission.getReadPermission(ExerciseSessionRecord::class)))
            .put(
                "granted",
                JSArray(
                    types.filterValues { granted.contains(HealthPermission.getReadPermission(it)) }
                        .keys
                        .toList(),
                    ),
            )
            .put(
                "historyAvailable",
                status == HealthConnectClient.SDK_AVAILABLE &&
                    client().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) ==
                        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE,
            )
            .put(
                "historyGranted",
                granted.contains(HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY),
            )
    }

    /**
     * Resolves with the same object the permission callback returns, so callers can treat both
     * results alike.
     */
    @PluginMethod
    fun status(call: PluginCall) = run(call) { call.resolve(statusResult()) }

    @PluginMethod
    @Throws(JSONException::class)
    fun requestReadPermissions(call: PluginCall) {
        // The availability and busy checks run before anything is stored, so a rejected request
        // leaves no pending call behind.
        if (available() != HealthConnectClient.SDK_AVAILABLE) {
            call.reject("Health Connect is unavailable", "HEALTH_UNAVAILABLE")
            return
        }
        if (permissionCall != null || exportCall != null) {
            call.reject("A permission request is already open", "HEALTH_BUSY")
            return
        }
        // A linked set drops duplicates, so weight true together with kinds containing Weight
        // requests that permission once.
        val kinds = linkedSetOf<String>()
        // getBoolean returns a nullable value; comparing with true treats an absent flag as false.
        if (call.getBoolean("weight", false) == true) {
            kinds += HealthPermission.getReadPermission(WeightRecord::class)
        }
        if (call.getBoolean("exercise", false) == true) {
            kinds += HealthPermission.getReadPermission(ExerciseSessionRecord::class)
        }
        val requested = call.getArray("kinds")
        // A missing kinds array gives zero iterations, so the non-null assertion is reached only
        // when the array exists; names not found in types are skipped silently.
        for (index in 0 until (requested?.length() ?: 0)) {
            types[requested!!.getString(index)]?.let {
                kinds += HealthPermission.getReadPermission(it)
            }
        }
        // History can be the only entry, so a request for history alone still passes the empty
        // check below.
        if (call.getBoolean("history", false) == true) {
            if (client().features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) !=
                HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
            ) {
                call.reject("History access is unavailable", "HEALTH_HISTORY_UNAVAILABLE")
                return
            }
            kinds += HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY
        }
        // Nothing recognised was requested, for example a kinds array holding only unknown names.
        if (kinds.isEmpty()) {
            call.reject("Choose a data type", "HEALTH_PERMISSION")
            return
        }
        // Stored before launching so the result callback can resolve it; it also blocks exports
        // until the user answers.
        permissionCall = call
        permissionLauncher.launch(kinds)
    }

    @PluginMethod
    fun exportRaw(call: PluginCall) {
        // The busy check and the assignment of exportCall have no suspension point between them,
        // so on the main dispatcher two export calls cannot both pass.
        scope.launch {
            if (exportCall != null || permissionCall != null) {
                call.reject("Another Health Connect operation is open", "HEALTH_BUSY")
                return@launch
            }
            val start: Instant
            val until: Instant
            val zoneId: String
            try {
                // A missing or unparsable value throws and lands in the catch; a from before 1970
                // is clamped to EPOCH rather than rejected, and the time zone is normalised
                // through ZoneId.
                start = maxOf(Instant.parse(call.getString("from")), Instant.EPOCH)
                until = Instant.parse(call.getString("until"))
                zoneId = ZoneId.of(call.getString("timeZone")).id
                // The range must be non-empty and must not start in the future, while until may
                // lie in the future.
                require(
                    start >= Instant.EPOCH &&
                        until > start &&
                        start <= Instant.now(),
                )
            } catch (_: Exception) {
                call.reject("Invalid export date range", "HEALTH_EXPORT_RANGE")
                return@launch
            }
            exportCall = call
            try {
                val health = client()
                val grants = health.permissionController.getGrantedPermissions()
                // At least one read grant among the mapped kinds is required; otherwise the export
                // stops before a file is created.
                val readable = types.values.any {
                    grants.contains(HealthPermission.getReadPermission(it))
                }
                if (!readable) {
                    call.reject("Grant read permissions before exporting", "HEALTH_PERMISSION")
                    clearExport()
                    return@launch
                }
                // The prefix and suffix are the ones load matches when it removes leftover files.
                val file = File.createTempFile("fitlog-health-export-", ".json", context.cacheDir)
                exportFile = file
                // The grants are passed along with the range and zone, and the map it returns
                // becomes exportCounts for the result.
                exportCounts = withContext(Dispatchers.IO) {
                    HealthRawExporter.write(
                        health,
                        file,
                        types,
                        grants,
                        start,
                        until,
                        zoneId,
                    )
                }
                // Dates are local to the requested zone, and until is exclusive, so one nanosecond
                // is removed first; an until at local midnight therefore names the day before, not
                // the day it opens.
                exportName = "health-connect-raw_${start.atZone(ZoneId.of(zoneId)).toLocalDate()}_${
                    until.minusNanos(1).atZone(ZoneId.of(zoneId)).toLocalDate()
                }.json"
                // The call is neither resolved nor rejected here; the document callback registered
                // in load finishes it once the user picks a location.
                exportLauncher.launch(exportName)
            } catch (_: SecurityException) {
                clearExport()
                call.reject("Health Connect read permission was denied or revoked", "HEALTH_PERMISSION")
            } catch (_: Exception) {
                clearExport()
                call.reject(
                    "Raw export failed. Check Health Connect access and the selected date range.",
                    "HEALTH_EXPORT_FAILED",
                )
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) = run(call) {
        client().permissionController.revokeAllPermissions()
        call.resolve()
    }

    @PluginMethod
    fun openSettings(call: PluginCall) {
        try {
            // When the provider needs an update the store page is opened; otherwise the Health
            // Connect settings screen. Any failure to start the activity becomes a rejection.
            val intent = if (available() == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED) {
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.healthdata"),
                )
            } else {
                Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)
            }
            activity.startActivity(intent)
            call.resolve()
        } catch (_: Exception) {
            call.reject("Health Connect settings could not be opened", "HEALTH_UNAVAILABLE")
        }
    }

    @PluginMethod
    fun read(call: PluginCall) = run(call) {
        val kind = call.getString("kind") ?: error("Missing kind")
        val type = types[kind] ?: error("Unknown kind")
        val health = client()
        val permission = HealthPermission.getReadPermission(type)
        // A failed check throws IllegalStateException, so run rejects with HEALTH_UNAVAILABLE, not
        // HEALTH_PERMISSION.
        check(health.permissionController.getGrantedPermissions().contains(permission)) {
            "Missing permission"
        }
        // Keyed by record id, so a later upsert of the same id replaces the earlier one; deleted
        // keeps insertion order.
        val records = mutableMapOf<String, JSObject>()
        val deleted = linkedSetOf<String>()
        var more = false
        var reset = false
        val incrementalToken = call.getString("token")
        var token: String? =
            null
        var readChanges = false
        // Incremental changes are read only when no snapshot is in progress
        if (!incrementalToken.isNullOrBlank() && call.getString("snapshotToken") == null) {
            val changes = health.getChanges(incrementalToken)
            // An expired token leaves readChanges false, so this same call falls through to a
            // fresh snapshot with a new token and reports reset true.
            if (changes.changesTokenExpired) {
                reset = true
            } else {
                // Changes are applied in order, so an upsert followed by a deletion of the same id
                // leaves it only in deletedIds, and the reverse leaves it only in records.
                changes.changes.forEach { change ->
                    when (change) {
                        is UpsertionChange -> {
                            val record = change.record
                            // Records that toJson rejects, such as this app's own records, are
                            // neither added nor removed from deleted.
                            toJson(record)?.let {
                                records[record.metadata.id] = it
                                deleted.remove(record.metadata.id)
                            }
                            // An exercise session still in progress is reported as deleted, so a
                            // caller holding an earlier copy drops it until the session ends.
                            if (record is ExerciseSessionRecord && record.endTime > Instant.now()) {
                                records.remove(record.metadata.id)
                                deleted += record.metadata.id
                            }
                        }
                        is DeletionChange -> {
                            deleted += change.recordId
                            records.remove(change.recordId)
                        }
                        else -> Unit
                    }
                }
                // When more is true the caller is expected to call again with this token.
                token = changes.nextChangesToken
                more = changes.hasMore
                readChanges = true
            }
        }
        val snapshotFrom: Instant
        val snapshotUntil: Instant
        val snapshotToken: String?
        val nextSnapshotPage: String?
        if (!readChanges) {
            // A continued snapshot reuses the caller's token; a new one is obtained before any
            // page is read, so changes made while paging are still picked up by the next
            // incremental read.
            snapshotToken = call.getString("snapshotToken")
                ?: health.getChangesToken(
                    ChangesTokenRequest(setOf(type)),
                )
            // Without bounds the window is the 30 days ending now; later pages must pass
            // snapshotFrom and snapshotUntil back so every page uses the same window.
            snapshotUntil = call.getString("snapshotUntil")?.let(Instant::parse) ?: Instant.now()
            snapshotFrom = call.getString("snapshotFrom")?.let(Instant::parse)
                ?: snapshotUntil.minus(30, ChronoUnit.DAYS)
            // Heart rate pages hold a single record, other kinds up to 500.
            val page = readPage(
                health,
                type,
                snapshotFrom,
                snapshotUntil,
                call.getString("pageToken"),
                kind == "HeartRate",
            )
            // Only records whose start lies in the half-open window are kept, so an interval that
            // only overlaps the window edge is dropped and no record belongs to two windows.
            page.first.forEach { record ->
                toJson(record)?.takeIf {
                    val start = Instant.parse(it.getString("start"))
                    start >= snapshotFrom && start < snapshotUntil
                }?.let { records[record.metadata.id] = it }
            }
            // more is true only while a next page token exists, which also makes snapshotComplete
            // false.
            more = page.second != null
            nextSnapshotPage = page.second
            token = snapshotToken
        } else {
            // Placeholders that never reach the caller, because the result below discards the
            // snapshot fields in this mode.
            snapshotFrom = Instant.EPOCH
            snapshotUntil = Instant.EPOCH
            snapshotToken = null
            nextSnapshotPage = null
        }
        check(health.permissionController.getGrantedPermissions().contains(permission)) {
            "Permission revoked"
        }
        // In snapshot mode takeIf keeps the object carrying the snapshot fields and the common
        // fields are added to it; in incremental mode it yields null and a fresh object with only
        // the common fields is returned. snapshotStartedAt always equals snapshotUntil.
        call.resolve(
            JSObject()
                .put("snapshotFrom", snapshotFrom.toString())
                .put("snapshotUntil", snapshotUntil.toString())
                .put("snapshotStartedAt", snapshotUntil.toString())
                .takeIf { !readChanges }
                ?.put("snapshotToken", snapshotToken)
                ?.put("pageToken", nextSnapshotPage)
                ?.put("snapshotComplete", !more)
                ?.let { result ->
                    result
                        .put("records", JSArray(records.values.toList()))
                        .put("deletedIds", JSArray(deleted.toList()))
                        .put("token", token)
                        .put("more", more)
                        .put("reset", reset)
                        .put("observedAt", Instant.now().toString())
                }
                ?: JSObject()
                    .put("records", JSArray(records.values.toList()))
                    .put("deletedIds", JSArray(deleted.toList()))
                    .put("token", token)
                    .put("more", more)
                    .put("reset", reset)
                    .put("observedAt", Instant.now().toString()),
        )
    }

    /**
     * Returns the records and the next page token, which is null on the last page.
     */
    private suspend fun <T : Record> readPage(
        health: HealthConnectClient,
        type: KClass<T>,
        from: Instant,
        until: Instant,
        pageToken: String?,
        heartRate: Boolean,
    ): Pair<List<T>, String?> {
        val response = health.readRecords(
            ReadRecordsRequest(
                type,
                TimeRangeFilter.between(from, until),
                pageSize = if (heartRate) 1 else 500,
                pageToken = pageToken,
            ),
        )
        return response.records to response.pageToken
    }

    /**
     * Returns null for records written by this app, unfinished intervals, heart-rate records
     * without samples and unmapped types. point and interval both fill the shared json object, so
     * each call builds a single record.
     */
    private fun toJson(record: Record): JSObject? {
        if (record.metadata.dataOrigin.packageName == context.packageName) {
            return null
        }
        val json = JSObject()
            .put("id", record.metadata.id)
            .put("origin", record.metadata.dataOrigin.packageName)
            .put("modifiedAt", record.metadata.lastModifiedTime.toString())

        fun point(time: Instant, key: String, value: Double): JSObject =
            json.put("start", time.toString()).put("values", JSObject().put(key, value))

        // Intervals that have not ended yet are skipped
        fun interval(start: Instant, end: Instant, key: String, value: Double): JSObject? =
            if (end > Instant.now()) null else point(start, key, value).put("end", end.toString())

        // Weight keeps kilograms at the top level instead of a values object; height is turned
        // into centimetres, so 1.8 m gives 180.0; blood pressure first goes through point, then
        // has its values replaced with both systolic and diastolic.
        return when (record) {
            is WeightRecord -> json.put("start", record.time.toString()).put("kilograms", record.weight.inKilograms)
            is HeightRecord -> point(record.time, "height", record.height.inMeters * 100)
            is BodyFatRecord -> point(record.time, "percentage", record.percentage.value)
            is StepsRecord -> interval(record.startTime, record.endTime, "count", record.count.toDouble())
            is DistanceRecord -> interval(record.startTime, record.endTime, "distance", record.distance.inMeters)
            is ActiveCaloriesBurnedRecord -> interval(record.startTime, record.endTime, "energy", record.energy.inKilocalories)
            is TotalCaloriesBurnedRecord -> interval(record.startTime, record.endTime, "energy", record.energy.inKilocalories)
            is BasalMetabolicRateRecord -> point(record.time, "basalMetabolicRate", record.basalMetabolicRate.inKilocaloriesPerDay)
            is HeartRateRecord -> if (record.endTime > Instant.now() || record.samples.isEmpty()) {
                null
            } else {
                json.put("start", record.startTime.toString()).put("end", record.endTime.toString()).put(
                    "samples",
                    JSArray(record.samples.map { sample -> JSObject().put("time", sample.time.toString()).put("value", sample.beatsPerMinute) }),
                )
            }
            is RestingHeartRateRecord -> point(record.time, "beatsPerMinute", record.beatsPerMinute.toDouble())
            is OxygenSaturationRecord -> point(record.time, "percentage", record.percentage.value)
            is RespiratoryRateRecord -> point(record.time, "rate", record.rate)
            is BodyTemperatureRecord -> point(record.time, "temperature", record.temperature.inCelsius)
            is BloodPressureRecord -> point(record.time, "systolic", record.systolic.inMillimetersOfMercury).put("values", JSObject().put("systolic", record.systolic.inMillimetersOfMercury).put("diastolic", record.diastolic.inMillimetersOfMercury))
            is SleepSessionRecord -> {
                // Time awake or out of bed is subtracted from the session length
                val awake = record.stages.filter {
                    // All three awake or out-of-bed stage types count as time not asleep.
                    when (it.stage) {
                        SleepSessionRecord.STAGE_TYPE_AWAKE,
                        SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                        SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED -> true
                        else -> false
                    }
                }.sumOf { Duration.between(it.startTime, it.endTime).toMillis() }
                // For an eight-hour session with 30 minutes of awake stages, (28,800,000 −
                // 1,800,000) / 60000 gives 450.0 sleep minutes.
                val session = Duration.between(record.startTime, record.endTime).toMillis()
                // Like the other intervals, a session that has not ended yet yields null.
                interval(record.startTime, record.endTime, "sleepMinutes", (session - awake) / 60000.0)
            }
            is ExerciseSessionRecord -> if (record.endTime > Instant.now()) {
                null
            } else {
                // exerciseType is passed on as its numeric constant; a blank title is left out and
                // a longer one is cut to its first 300 characters.
                json.put("start", record.startTime.toString()).put("end", record.endTime.toString()).put("exerciseType", record.exerciseType).apply {
                    record.title?.takeIf(String::isNotBlank)?.take(300)?.let { put("title", it) }
                }
            }
            else -> null
        }
    }

    override fun handleOnDestroy() {
        // The scope is cancelled before the temporary file is removed, so a running export cannot
        // go on using the file after it is deleted.
        scope.cancel()
        clearExport()
        super.handleOnDestroy()
    }
}
