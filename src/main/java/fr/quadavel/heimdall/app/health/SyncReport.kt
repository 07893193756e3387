package fr.quadavel.heimdall.app.health

import org.json.JSONArray
import org.json.JSONObject

/** Outcome of one HealthSyncManager.performSync run. */
class SyncReport(val isFullResync: Boolean) {
    val errors = mutableListOf<String>()
    val warnings = mutableListOf<String>()

    var metricsTotal = 0
    var metricsInserted = 0
    var metricsSkipped = 0
    var metricsBreakdown: Map<String, Pair<Int, Int>> = emptyMap()

    var workoutsTotal = 0
    var workoutsInserted = 0
    var workoutsCleaned = 0
    var workoutsBreakdown: Map<String, Pair<Int, Int>> = emptyMap()

    var sleepTotal = 0
    var sleepInserted = 0

    /** The status the UI shows and /companion/sync-report receives */
    fun toJson(): JSONObject = JSONObject().apply {
        put("status", if (errors.isEmpty()) "success" else "error")
        put("full_resync", isFullResync)
        put("errors", JSONArray(errors))
        put("warnings", JSONArray(warnings))
        put("metrics", JSONObject().apply {
            put("total", metricsTotal)
            put("inserted", metricsInserted)
            put("skipped", metricsSkipped)
            put("breakdown", breakdownJson(metricsBreakdown))
        })
        put("workouts", JSONObject().apply {
            put("total", workoutsTotal)
            put("inserted", workoutsInserted)
            put("cleaned", workoutsCleaned)
            put("breakdown", breakdownJson(workoutsBreakdown))
        })
        put("sleep", JSONObject().apply {
            put("total", sleepTotal)
            put("inserted", sleepInserted)
        })
    }

    private fun breakdownJson(breakdown: Map<String, Pair<Int, Int>>) = JSONObject().apply {
        for ((type, counts) in breakdown) {
            put(type, JSONObject().put("inserted", counts.first).put("skipped", counts.second))
        }
    }
}

/** A parsed reply of the companion API, as HealthSyncManager.post builds it. */
data class SyncResult(
    val success: Boolean,
    val error: String? = null,
    val inserted: Int = 0,
    val skipped: Int = 0,
    val cleaned: Int = 0,
    val breakdown: Map<String, Pair<Int, Int>> = emptyMap(),
)
