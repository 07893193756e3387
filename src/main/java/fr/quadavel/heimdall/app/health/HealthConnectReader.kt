package fr.quadavel.heimdall.app.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.reflect.KClass
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads Health Connect records since a given instant and turns them into the JSON points and
 * sessions that HealthSyncManager sends. A read without permission throws SecurityException.
 */
class HealthConnectReader(private val context: Context) {

    private val client by lazy { HealthConnectClient.getOrCreate(context) }
    private val zone = ZoneId.systemDefault()

    /** Daily totals of steps, distance and calories through the aggregate API */
    suspend fun readSumMetricAggregates(since: Instant): List<JSONObject> {
        val days = client.aggregateGroupByPeriod(
            AggregateGroupByPeriodRequest(
                metrics = setOf(
                    StepsRecord.COUNT_TOTAL,
                    DistanceRecord.DISTANCE_TOTAL,
                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                    TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                ),
                timeRangeFilter = TimeRangeFilter.after(LocalDateTime.ofInstant(since, zone)),
                timeRangeSlicer = Period.ofDays(1),
            )
        )
        val points = mutableListOf<JSONObject>()
        for (day in days) {
            val start = day.startTime.atZone(zone).toInstant()
            day.result[StepsRecord.COUNT_TOTAL]?.let { points += point("steps", it.toDouble(), start, "count") }
            day.result[DistanceRecord.DISTANCE_TOTAL]?.let { points += point("distance", it.inMeters, start, "m") }
            day.result[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let {
                points += point("active_calories", it.inKilocalories, start, "kcal")
            }
            day.result[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let {
                points += point("total_calories", it.inKilocalories, start, "kcal")
            }
        }
        return points
    }

    suspend fun readHeartRate(since: Instant): List<JSONObject> =
        read(HeartRateRecord::class, since).flatMap { r ->
            r.samples.map { point("heart_rate", it.beatsPerMinute.toDouble(), it.time, "bpm") }
        }

    suspend fun readSpO2(since: Instant): List<JSONObject> =
        read(OxygenSaturationRecord::class, since).map { point("spo2", it.percentage.value, it.time, "%") }

    suspend fun readWeight(since: Instant): List<JSONObject> =
        read(WeightRecord::class, since).map { point("weight", it.weight.inKilograms, it.time, "kg") }

    suspend fun readBodyFat(since: Instant): List<JSONObject> =
        read(BodyFatRecord::class, since).map { point("body_fat", it.percentage.value, it.time, "%") }

    suspend fun readHeight(since: Instant): List<JSONObject> =
        read(HeightRecord::class, since).map { point("height", it.height.inMeters, it.time, "m") }

    suspend fun readBasalMetabolicRate(since: Instant): List<JSONObject> =
        read(BasalMetabolicRateRecord::class, since).map {
            point("bmr", it.basalMetabolicRate.inKilocaloriesPerDay, it.time, "kcal/day")
        }

    suspend fun readWorkouts(since: Instant): List<JSONObject> =
        read(ExerciseSessionRecord::class, since).map {
            JSONObject().apply {
                put("type", ExerciseSessionRecord.EXERCISE_TYPE_INT_TO_STRING_MAP[it.exerciseType] ?: "other_workout")
                put("title", it.title ?: "")
                put("start_time", iso(it.startTime))
                put("end_time", iso(it.endTime))
                put("source", "health_connect")
            }
        }

    suspend fun readSleep(since: Instant): List<JSONObject> =
        read(SleepSessionRecord::class, since).map { session ->
            JSONObject().apply {
                put("start_time", iso(session.startTime))
                put("end_time", iso(session.endTime))
                put("stages", JSONArray(session.stages.map {
                    JSONObject().apply {
                        put("stage", SleepSessionRecord.STAGE_TYPE_INT_TO_STRING_MAP[it.stage] ?: "unknown")
                        put("start_time", iso(it.startTime))
                        put("end_time", iso(it.endTime))
                    }
                }))
                put("source", "health_connect")
            }
        }

    /** Reads every page of one record type */
    private suspend fun <T : Record> read(type: KClass<T>, since: Instant): List<T> {
        val records = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(
                ReadRecordsRequest(type, TimeRangeFilter.after(since), pageToken = pageToken)
            )
            records += response.records
            pageToken = response.pageToken
        } while (pageToken != null)
        return records
    }

    private fun point(type: String, value: Double, time: Instant, unit: String) = JSONObject().apply {
        put("type", type)
        put("value", value)
        put("timestamp", iso(time))
        put("source", "health_connect")
        put("unit", unit)
    }

    /** ISO-8601 at the device's offset, so that the first ten characters are the local date */
    private fun iso(time: Instant): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time.atZone(zone))

    companion object {
        /** Read permissions of every record type above */
        val PERMISSIONS = setOf(
            StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class,
            TotalCaloriesBurnedRecord::class, HeartRateRecord::class, OxygenSaturationRecord::class,
            WeightRecord::class, BodyFatRecord::class, HeightRecord::class,
            BasalMetabolicRateRecord::class, ExerciseSessionRecord::class, SleepSessionRecord::class,
        ).map { HealthPermission.getReadPermission(it) }.toSet()
    }
}
