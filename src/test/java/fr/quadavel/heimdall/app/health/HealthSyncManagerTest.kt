/*
 * Robolectric tests of health sync against a MockWebServer companion and the fake Health Connect
 * client. Each test starts the app, points `server` at a stubbed companion, and inserts records
 * into the fake. It then starts a sync in one of three ways: through the WebView bridge, through
 * scheduled WorkManager work, or by calling `performSync` directly through `sync`. Finally it
 * checks the JSON bodies posted to each companion path, the returned `SyncReport` and the values
 * stored in `HealthSyncPrefs`. Record times and sync timestamps are all measured from the one
 * `now` instant.
 */
package fr.quadavel.heimdall.app.health

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import fr.quadavel.heimdall.app.HeimdallWebViewActivity
import fr.quadavel.heimdall.app.app
import fr.quadavel.heimdall.app.awaitJs
import fr.quadavel.heimdall.app.bridge
import fr.quadavel.heimdall.app.companionServer
import fr.quadavel.heimdall.app.fakeHealthConnect
import fr.quadavel.heimdall.app.posts
import fr.quadavel.heimdall.app.startApp
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthSyncManagerTest {

    /**
     * Assigned only when a test calls `companionServer`, which is why teardown checks it before
     * shutting it down.
     */
    private lateinit var server: MockWebServer
    private lateinit var activity: HeimdallWebViewActivity
    /**
     * Fixed once per test instance, so record timestamps and `minutesAgo` offsets share one
     * reference point.
     */
    private val now = Instant.now()

    @Before
    fun start() {
        // Every test gets a launched activity, because the bridge-driven tests call into it and
        // read its JavaScript callbacks.
        activity = startApp().get()
    }

    @After
    fun stop() {
        // The guard keeps teardown from throwing when a test fails before assigning `server`.
        if (::server.isInitialized) server.shutdown()
    }

    /**
     * Blocks until the suspend insert finishes, so the records exist before any sync reads them.
     */
    private fun insert(vararg records: Record) = runBlocking { fakeHealthConnect.insertRecords(records.toList()) }

    /**
     * Places a manual weight entry `ago` before `now` in UTC. For example, `ofHours(1)` gives a
     * reading one hour old.
     */
    private fun weight(kg: Double, ago: Duration) = WeightRecord(now - ago, ZoneOffset.UTC, Mass.kilograms(kg), Metadata.manualEntry())

    /**
     * A one-hour session from three hours ago to two hours ago, of the exercise type given.
     */
    private fun workout(type: Int) = ExerciseSessionRecord(now - Duration.ofHours(3), ZoneOffset.UTC,
        now - Duration.ofHours(2), ZoneOffset.UTC, Metadata.manualEntry(), type, exerciseRoute = null)

    /**
     * Calls the manager directly rather than through the bridge. The defaults of 0 mean no earlier
     * sync or full resync. It returns the report together with every body the server received,
     * keyed by path.
     */
    private fun sync(lastSync: Long = 0, lastFullResync: Long = 0, deepDays: Int = 0): Pair<SyncReport, Map<String, JSONObject>> {
        val manager = HealthSyncManager(app, server.url("/").toString(), "key", OkHttpClient())
        // Must come before `performSync`, because the last-sync and last-full-resync times decide
        // whether the run is a full resync and which window it reads.
        manager.setTimestamps(lastSync, lastFullResync)
        return runBlocking { manager.performSync(deepDays) } to server.posts()
    }

    /**
     * Keeps only the metric entries of one type from the metrics post, and yields an empty list
     * when nothing was posted there.
     */
    private fun Map<String, JSONObject>.metrics(type: String) =
        get("/api/companion/metrics/sync")?.getJSONArray("metrics")?.let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.filter { it.getString("type") == type }
        }.orEmpty()

    @Test
    fun manualSyncPostsHealthConnectRecordsAndStoresTheResult() {
        // The counts in this reply are what the posted report and stored status are expected to
        // carry: 4 inserted, and 1 weight skipped.
        server = companionServer("/api/companion/metrics/sync" to MockResponse().setBody(
            """{"data":{"inserted":4,"skipped":1,"breakdown":{"weight":{"inserted":1,"skipped":1}}}}"""))
        val day = LocalDateTime.ofInstant(now, ZoneOffset.UTC).toLocalDate().atStartOfDay()
        // The cast is needed because the map value type must be `Any`. The stub answers every
        // grouped aggregate with a single bucket for today holding 4200 steps.
        @Suppress("UNCHECKED_CAST")
        fakeHealthConnect.overrides.aggregateGroupByPeriod = MutableStub {
            listOf(AggregationResultGroupedByPeriod(
                AggregationResult(metrics = mapOf(StepsRecord.COUNT_TOTAL as AggregateMetric<Any> to 4200L)),
                day, day.plusDays(1)))
        }
        insert(
            weight(70.0, Duration.ofHours(1)),
            workout(ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            SleepSessionRecord(now - Duration.ofHours(12), ZoneOffset.UTC, now - Duration.ofHours(5), ZoneOffset.UTC,
                Metadata.manualEntry(), stages = listOf(SleepSessionRecord.Stage(now - Duration.ofHours(12),
                    now - Duration.ofHours(5), SleepSessionRecord.STAGE_TYPE_DEEP))),
        )
        // A bridge-triggered sync reads its API key and server URL from these prefs.
        HealthSyncPrefs(app).apply { apiKey = "key"; serverUrl = server.url("/").toString() }

        // The "s1" id names the JavaScript callback `_hcCallback_s1` through which the result
        // comes back.
        activity.bridge.triggerHealthSync("s1")
        val js = activity.awaitJs("_hcCallback_s1")
        assertTrue(js, """"success":true""" in js)
        val posts = server.posts()
        assertEquals(listOf(4200.0), posts.metrics("steps").map { it.getDouble("value") })
        assertEquals(listOf(70.0), posts.metrics("weight").map { it.getDouble("value") })
        assertEquals("running", posts["/api/companion/workouts/sync"]!!.getJSONArray("workouts").getJSONObject(0).getString("type"))
        assertEquals("deep", posts["/api/companion/sleep/sync"]!!.getJSONArray("sessions").getJSONObject(0)
            .getJSONArray("stages").getJSONObject(0).getString("stage"))
        val report = posts["/api/companion/sync-report"]!!.getJSONObject("report")
        assertEquals(4, report.getJSONObject("metrics").getInt("inserted"))
        assertEquals(1, report.getJSONObject("metrics").getJSONObject("breakdown").getJSONObject("weight").getInt("skipped"))
        val prefs = HealthSyncPrefs(app)
        // A first sync with no stored timestamps is a full resync, so it writes both timestamps.
        assertTrue(prefs.lastSyncTimestamp > 0 && prefs.lastFullResyncTimestamp > 0)
        // The stored status is the same JSON object as the report posted to the server.
        assertEquals(report.toString(), JSONObject(prefs.lastSyncStatus).toString())

        // Setting the timestamp to 1 lets the later assertion prove that the full sync rewrote it.
        prefs.lastFullResyncTimestamp = 1
        activity.bridge.triggerHealthFullSync(30, "s2")
        assertTrue(""""success":true""" in activity.awaitJs("_hcCallback_s2"))
        assertTrue(prefs.lastFullResyncTimestamp > 1)
    }

    @Test
    fun backgroundSyncRunsTheScheduledWorkWithTheStoredSettings() {
        server = companionServer()
        insert(weight(70.0, Duration.ofHours(1)))
        // A JWT is stored before configuration so the scheduled worker finds the settings it
        // needs.
        activity.bridge.storeJwt("h.e30.s")
        activity.bridge.configureHealthSync("key", server.url("/").toString())
        // `single()` checks that configuring enqueues exactly one unique work item under this
        // name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("heimdall_health_sync").get().single()
        // The test driver marks the constraints and the period delay as met, so the worker runs
        // now instead of waiting for its schedule.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        val prefs = HealthSyncPrefs(app)
        // The worker runs off the test thread, so this polls for up to 20 s until a status has
        // been stored.
        val deadline = System.currentTimeMillis() + 20_000
        while (prefs.lastSyncStatus.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("success", JSONObject(prefs.lastSyncStatus).getString("status"))
        assertTrue(prefs.lastSyncTimestamp > 0 && prefs.lastFullResyncTimestamp > 0)
        assertEquals(listOf(70.0), server.posts().metrics("weight").map { it.getDouble("value") })
    }

    @Test
    fun decidesOnAFullResyncAndTheWindowItReads() {
        server = companionServer()
        // The weights are 1 minute, 3 days and 20 days old, which lets each run show how far back
        // it read.
        insert(weight(71.0, Duration.ofMinutes(1)), weight(72.0, Duration.ofDays(3)), weight(73.0, Duration.ofDays(20)))
        // Converts minutes to an epoch-millisecond time before `now`. For example, 10 gives `now`
        // minus 600,000 ms.
        val minutesAgo = { m: Long -> now.toEpochMilli() - m * 60_000 }
        // With no earlier sync, the run is full and reads 71 and 72 but not the 20-day-old 73.
        // With a full resync 30 minutes ago, the run is incremental and reads only since the last
        // sync. At 61 minutes a full resync is due again. Setting `deepDays` to 30 forces a full
        // run that reaches all three weights.
        for ((run, expected) in listOf(
            sync() to Pair(true, listOf(71.0, 72.0)),
            sync(lastSync = minutesAgo(10), lastFullResync = minutesAgo(30)) to Pair(false, listOf(71.0)),
            sync(lastSync = minutesAgo(10), lastFullResync = minutesAgo(61)) to Pair(true, listOf(71.0, 72.0)),
            sync(lastSync = minutesAgo(10), lastFullResync = minutesAgo(30), deepDays = 30) to Pair(true, listOf(71.0, 72.0, 73.0)),
        )) {
            val (report, posts) = run
            assertEquals(expected.first, report.isFullResync)
            assertEquals(expected.first, posts["/api/companion/metrics/sync"]!!.optBoolean("full_resync"))
            // Sorted because only the set of values is asserted, not the order in which they were
            // posted.
            assertEquals(expected.second, posts.metrics("weight").map { it.getDouble("value") }.sorted())
        }
    }

    @Test
    fun derivesBodyMetricsFromSameDayReadings() {
        server = companionServer()
        // All body readings share one timestamp. The 80 kg weight from two days earlier should not
        // enter the derived values.
        val morning = now - Duration.ofMinutes(5)
        insert(
            WeightRecord(morning, ZoneOffset.UTC, Mass.kilograms(70.0), Metadata.manualEntry()),
            HeightRecord(morning, ZoneOffset.UTC, Length.meters(1.75), Metadata.manualEntry()),
            BodyFatRecord(morning, ZoneOffset.UTC, Percentage(20.0), Metadata.manualEntry()),
            weight(80.0, Duration.ofDays(2)),
        )
        val posts = sync().second
        // Derived value: 70 / 1.75² = 22.857, rounded to 22.9.
        assertEquals(listOf(22.9), posts.metrics("bmi").map { it.getDouble("value") })
        // Derived value: 20 % of 70 kg gives 14.0. The lean mass below is 70 − 14 = 56.0.
        assertEquals(listOf(14.0), posts.metrics("fat_mass").map { it.getDouble("value") })
        assertEquals(listOf(56.0), posts.metrics("lean_body_mass").map { it.getDouble("value") })
        assertEquals(listOf(41.0), posts.metrics("body_water").map { it.getDouble("value") })
    }

    @Test
    fun aFailedPingEndsTheSyncWithAFailureReport() {
        // The ping returns 503 with the body "down".
        server = companionServer("/api/companion/ping" to MockResponse().setResponseCode(503).setBody("down"))
        insert(weight(70.0, Duration.ofHours(1)))
        val (report, posts) = sync()
        // The failed ping is recorded twice. Only the ping and the sync report reach the server,
        // so no data endpoint is called.
        assertEquals(listOf("Ping: HTTP 503: down", "Server unreachable: HTTP 503: down"), report.errors)
        assertEquals(setOf("/api/companion/ping", "/api/companion/sync-report"), posts.keys)
        assertEquals("error", posts["/api/companion/sync-report"]!!.getJSONObject("report").getString("status"))
    }

    @Test
    fun badRepliesBecomeErrorsAndARefusedReadAWarning() {
        // One bad status and one 200 reply with a non-JSON body, so two different failure paths
        // are covered.
        server = companionServer(
            "/api/companion/metrics/sync" to MockResponse().setResponseCode(409).setBody("conflict"),
            "/api/companion/workouts/sync" to MockResponse().setBody("<html>"),
        )
        // The aggregate read is refused, which should produce a warning while the sync goes on.
        fakeHealthConnect.overrides.aggregateGroupByPeriod = MutableStub(SecurityException("not granted"))
        insert(weight(70.0, Duration.ofHours(1)), workout(ExerciseSessionRecord.EXERCISE_TYPE_YOGA))
        val (report, posts) = sync()
        assertEquals(listOf("sum_metrics: aggregate API failed"), report.warnings)
        assertEquals("Metrics: HTTP 409: conflict", report.errors[0])
        // The unparsable body surfaces as an error whose text starts with the exception type.
        assertTrue(report.errors[1], report.errors[1].startsWith("Workouts: JSONException"))
        // The weights are still posted even though the step aggregate failed.
        assertEquals(listOf(70.0), posts.metrics("weight").map { it.getDouble("value") })
        assertEquals("error", posts["/api/companion/sync-report"]!!.getJSONObject("report").getString("status"))
    }
}
