/*
 * Syncs Health Connect data to the server in one pass. performSync picks a read window from the
 * stored timestamps and pings the server. It then reads each data type through safeRead, derives
 * per-day body composition metrics, POSTs metrics, workouts and sleep to separate endpoints, and
 * finally posts a report. post runs blocking OkHttp calls on the IO dispatcher and turns every
 * outcome, including exceptions, into a SyncResult. safeRead turns permission and Health Connect
 * errors into null, which performSync records as warnings. The timestamps change only through
 * setTimestamps, so the caller must supply them before each performSync.
 */
package fr.quadavel.heimdall.app.health

import android.content.Context
import android.util.Log
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orchestrates syncing Health Connect data to the Heimdall server.
 */
class HealthSyncManager(
    context: Context,
    private val serverUrl: String,
    private val apiKey: String,
    private val httpClient: OkHttpClient,
    private val reader: HealthConnectReader = HealthConnectReader(context)
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Epoch milliseconds; zero means no previous sync is known, and performSync then falls back to
     * a seven-day window.
     */
    private var lastSyncTimestamp: Long = 0
    private var lastFullResyncTimestamp: Long = 0

    /**
     * Both values are epoch milliseconds and should be set before performSync. Nothing in this
     * class advances them after a sync, so the caller keeps them current.
     */
    fun setTimestamps(lastSync: Long, lastFullResync: Long) {
        this.lastSyncTimestamp = lastSync
        this.lastFullResyncTimestamp = lastFullResync
    }

    /**
     * Run a full sync cycle. If deepResyncDays > 0, reads that many days back instead of default 7.
     */
    suspend fun performSync(deepResyncDays: Int = 0): SyncReport {
        val syncStart = Instant.now()

        // Determine full resync need
        val hoursSinceFullResync = if (lastFullResyncTimestamp > 0)
            (syncStart.toEpochMilli() - lastFullResyncTimestamp) / 3600000.0
        else Double.MAX_VALUE

        // A missing full-resync timestamp gives Double.MAX_VALUE, so the first run is always a
        // full resync. For example, a full resync 30 minutes ago gives 0.5 hours, which leads to
        // an incremental read unless deepResyncDays is positive.
        val needsFullResync = deepResyncDays > 0 || hoursSinceFullResync >= 1.0

        // Determine source window
        val sourceWindowSize: Long
        val since: Instant

        if (deepResyncDays > 0) {
            // Days are converted to seconds, so deepResyncDays = 30 reads back 2,592,000 seconds.
            sourceWindowSize = deepResyncDays * 86400L
            Log.i(TAG, "Deep resync: reading $deepResyncDays days of data")
            since = Instant.now().minusSeconds(sourceWindowSize)
        } else if (needsFullResync) {
            sourceWindowSize = 7 * 86400L
            Log.i(TAG, "Performing full resync (last full resync: ${hoursSinceFullResync}h ago)")
            since = Instant.now().minusSeconds(sourceWindowSize)
        } else {
            sourceWindowSize = 7 * 86400L
            // An incremental read starts at the last sync instant. Only when that is unknown does
            // it fall back to seven days.
            since = if (lastSyncTimestamp > 0) Instant.ofEpochMilli(lastSyncTimestamp)
                else Instant.now().minusSeconds(sourceWindowSize)
        }

        // isFullResync is also true for deep resyncs, because needsFullResync covers both cases.
        val report = SyncReport(isFullResync = needsFullResync)

        try {
            // Phase 1: Ping
            val pingResult = post("/companion/ping", JSONObject().apply {
                put("api_key", apiKey)
            })
            // Throwing here skips every read and send. The catch block then records the error,
            // attempts a failure report and returns.
            if (!pingResult.success) {
                report.errors.add("Ping: ${pingResult.error}")
                throw Exception("Server unreachable: ${pingResult.error}")
            }

            // Phase 2: Collect metrics
            val allMetrics = mutableListOf<JSONObject>()

            // Aggregate sums
            val sumData = safeRead("sum_metrics") { reader.readSumMetricAggregates(since) }
            // A null result means the read failed and is only a warning, so the sync continues. An
            // empty list is a normal result and adds nothing.
            if (sumData == null) report.warnings.add("sum_metrics: aggregate API failed")
            else allMetrics.addAll(sumData)

            // Point metrics one by one
            val hrData = safeRead("heart_rate") { reader.readHeartRate(since) }
            if (hrData == null) report.warnings.add("heart_rate: permission denied")
            else allMetrics.addAll(hrData)

            val spo2Data = safeRead("spo2") { reader.readSpO2(since) }
            if (spo2Data == null) report.warnings.add("spo2: permission denied")
            else allMetrics.addAll(spo2Data)

            val weightData = safeRead("weight") { reader.readWeight(since) }
            if (weightData == null) report.warnings.add("weight: permission denied")
            else allMetrics.addAll(weightData)

            val bodyFatData = safeRead("body_fat") { reader.readBodyFat(since) }
            if (bodyFatData == null) report.warnings.add("body_fat: permission denied")
            else allMetrics.addAll(bodyFatData)

            val heightData = safeRead("height") { reader.readHeight(since) }
            if (heightData == null) report.warnings.add("height: permission denied")
            else allMetrics.addAll(heightData)

            val bmrData = safeRead("bmr") { reader.readBasalMetabolicRate(since) }
            if (bmrData == null) report.warnings.add("bmr: permission denied")
            else allMetrics.addAll(bmrData)

            // Calculate derived body metrics (BMI, fat_mass, lean_body_mass, body_water)
            val weightPts = allMetrics.filter { it.getString("type") == "weight" }
                .groupBy { it.getString("timestamp").substring(0, 10) }
            // Points are grouped by the first ten characters of their timestamp, which assumes an
            // ISO-8601 date prefix. As a result, height and body fat pair with a weight only when
            // they fall on the same calendar day.
            val fatPts = allMetrics.filter { it.getString("type") == "body_fat" }
                .groupBy { it.getString("timestamp").substring(0, 10) }
            val heightPts = allMetrics.filter { it.getString("type") == "height" }
                .groupBy { it.getString("timestamp").substring(0, 10) }

            for ((date, weightList) in weightPts) {
                // Only the first weight of each day is used; any later readings that day feed no
                // derived metric.
                val w = weightList.first()
                val kg = w.getDouble("value")
                val ts = w.getString("timestamp")

                // BMI = kg / m^2
                val heightForDate = heightPts[date]
                // Height is treated as metres, and a missing height becomes 0.0, which skips BMI.
                // For example, 80 kg at 1.80 m gives 80 / 3.24 = 24.69, and rounding to one
                // decimal yields 24.7.
                val h = heightForDate?.firstOrNull()?.getDouble("value") ?: 0.0
                if (h > 0) {
                    val bmi = Math.round((kg / (h * h)) * 10.0) / 10.0
                    allMetrics.add(JSONObject().apply {
                        put("type", "bmi"); put("value", bmi); put("timestamp", ts)
                        put("source", "health_connect"); put("unit", "")
                    })
                }

                // Fat mass, lean body mass, body water (from weight + body fat %)
                val fatForDate = fatPts[date]
                if (fatForDate != null && fatForDate.isNotEmpty()) {
                    val fatPct = fatForDate.first().getDouble("value")
                    // Body fat is a percentage. For example, 80 kg at 20 % gives a fat mass of
                    // 16.0, a lean mass of 64.0 and body water of 64 × 0.732 = 46.848, which
                    // rounds to 46.8. Lean mass uses the already rounded fat mass.
                    val fatMass = Math.round((kg * fatPct / 100.0) * 10.0) / 10.0
                    val leanMass = Math.round((kg - fatMass) * 10.0) / 10.0
                    val bodyWater = Math.round((leanMass * 0.732) * 10.0) / 10.0

                    allMetrics.add(JSONObject().apply {
                        put("type", "fat_mass"); put("value", fatMass); put("timestamp", ts)
                        put("source", "health_connect"); put("unit", "kg")
                    })
                    allMetrics.add(JSONObject().apply {
                        put("type", "lean_body_mass"); put("value", leanMass); put("timestamp", ts)
                        put("source", "health_connect"); put("unit", "kg")
                    })
                    allMetrics.add(JSONObject().apply {
                        put("type", "body_water"); put("value", bodyWater); put("timestamp", ts)
                        put("source", "health_connect"); put("unit", "kg")
                    })
                }
            }

            // Read workouts
            val workouts = safeRead("workouts") { reader.readWorkouts(since) } ?: run {
                // A failed read becomes an empty list, so the workout send phase below is skipped
                // rather than aborted.
                report.warnings.add("workouts: permission denied")
                emptyList()
            }

            // Read sleep
            val sleep = safeRead("sleep") { reader.readSleep(since) } ?: run {
                report.warnings.add("sleep: permission denied")
                emptyList()
            }

            // Phase 3: Send metrics
            if (allMetrics.isNotEmpty()) {
                val metricsPayload = JSONObject().apply {
                    put("api_key", apiKey)
                    put("metrics", JSONArray(allMetrics))
                    // The flag is sent only on full or deep resyncs and is omitted otherwise.
                    if (needsFullResync) put("full_resync", true)
                }
                val result = post("/companion/metrics/sync", metricsPayload)
                // A failed metrics send is recorded, but the sync still goes on to workouts and
                // sleep.
                if (!result.success) {
                    report.errors.add("Metrics: ${result.error}")
                } else {
                    report.metricsInserted = result.inserted
                    report.metricsSkipped = result.skipped
                    report.metricsBreakdown = result.breakdown
                }
            }
            // The total includes derived metrics and is set even when the send failed or was
            // skipped.
            report.metricsTotal = allMetrics.size

            // Phase 4: Send workouts
            if (workouts.isNotEmpty()) {
                val workoutPayload = JSONObject().apply {
                    put("api_key", apiKey)
                    put("workouts", JSONArray(workouts))
                }
                val result = post("/companion/workouts/sync", workoutPayload)
                if (!result.success) report.errors.add("Workouts: ${result.error}")
                else {
                    report.workoutsInserted = result.inserted
                    report.workoutsCleaned = result.cleaned
                    report.workoutsBreakdown = result.breakdown
                }
            }
            report.workoutsTotal = workouts.size

            // Phase 5: Send sleep
            if (sleep.isNotEmpty()) {
                val sleepPayload = JSONObject().apply {
                    put("api_key", apiKey)
                    put("sessions", JSONArray(sleep))
                }
                val result = post("/companion/sleep/sync", sleepPayload)
                if (!result.success) report.errors.add("Sleep: ${result.error}")
                else report.sleepInserted = result.inserted
            }
            report.sleepTotal = sleep.size

        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being
            // reported as a sync failure.
            if (e is CancellationException) throw e
            Log.e(TAG, "Sync failed", e)
            report.errors.add(e.message ?: "Unknown error")

            // Send failure report
            try {
                // The failure report is best effort; any exception while building or sending it is
                // ignored.
                post("/companion/sync-report", JSONObject().apply {
                    put("api_key", apiKey)
                    put("report", report.toJson())
                })
            } catch (_: Exception) {}
            // The early return keeps the success report below from also being sent.
            return report
        }

        // Send success report
        try {
            // This report is sent even when individual phases recorded errors, since those errors
            // do not reach the catch block.
            post("/companion/sync-report", JSONObject().apply {
                put("api_key", apiKey)
                put("report", report.toJson())
            })
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send sync report: ${e.message}")
        }

        return report
    }

    /**
     * POST a JSON payload to the server. Returns parsed result.
     */
    private suspend fun post(path: String, body: JSONObject): SyncResult {
        return withContext(Dispatchers.IO) {
            // Trailing slashes are trimmed, so a base of "host/" with path "/companion/ping"
            // becomes "host/api/companion/ping".
            val url = serverUrl.trimEnd('/') + "/api" + path
            Log.d(TAG, "POST $url (body size: ${body.toString().length} bytes)")
            val request = Request.Builder()
                .url(url)
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            try {
                // execute() blocks, which is why the call runs on Dispatchers.IO. use closes the
                // response on every path.
                httpClient.newCall(request).execute().use { response ->
                    val responseBody = response.body?.string() ?: "{}"
                    Log.d(TAG, "Response ${response.code}: $responseBody")
                    // Non-2xx responses become failures that carry the status code and the raw
                    // body text.
                    if (!response.isSuccessful) {
                        return@withContext SyncResult(success = false, error = "HTTP ${response.code}: $responseBody")
                    }

                    // An unparseable body makes this constructor throw a JSONException, which the
                    // catch below turns into a failed result.
                    val json = JSONObject(responseBody)
                    val data = json.optJSONObject("data")

                    val breakdown = mutableMapOf<String, Pair<Int, Int>>()
                    data?.optJSONObject("breakdown")?.let { bd ->
                        for (key in bd.keys()) {
                            val b = bd.optJSONObject(key)
                            if (b != null) {
                                // Breakdown entries that are not objects are skipped, and missing
                                // counts default to 0.
                                breakdown[key] = Pair(b.optInt("inserted", 0), b.optInt("skipped", 0))
                            }
                        }
                    }

                    SyncResult(
                        success = true,
                        inserted = data?.optInt("inserted", 0) ?: 0,
                        skipped = data?.optInt("skipped", 0) ?: 0,
                        cleaned = data?.optInt("cleaned", 0) ?: 0,
                        breakdown = breakdown
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Request failed for $url", e)
                // Network errors and parse errors both end up here and are returned rather than
                // thrown, so callers see them only through success and error.
                SyncResult(success = false, error = "${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /** Wrap health data reads with error handling; permission and Health Connect errors yield null */
    private suspend fun <T> safeRead(typeName: String, block: suspend () -> List<T>): List<T>? {
        return try {
            // A SecurityException, raised when a permission is missing, yields null instead of
            // propagating.
            block()
        } catch (e: SecurityException) {
            Log.w(TAG, "Permission denied for $typeName: ${e.message}")
            null
        } catch (e: Exception) {
            // HealthConnectException is recognised by its class name
            if (e.javaClass.name.contains("HealthConnectException")) {
                // The error is recognised by a substring of its class name. Any other exception
                // propagates into performSync's failure path.
                Log.w(TAG, "HealthConnect error for $typeName: ${e.message}")
                null
            } else throw e
        }
    }

    companion object {
        private const val TAG = "HealthSyncManager"
    }
}
