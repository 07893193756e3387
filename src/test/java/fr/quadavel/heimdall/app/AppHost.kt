package fr.quadavel.heimdall.app

import android.os.Looper
import android.webkit.WebView
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.stubs.MutableStub
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.TimeUnit
import fr.quadavel.heimdall.app.stubs.ShadowHealthConnectClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests share: the app as Robolectric starts it, and the companion API on MockWebServer. */

val app get() = RuntimeEnvironment.getApplication()

/** A fresh WorkManager and Health Connect fake (its daily sums empty), then the activity set up. */
fun startApp(): ActivityController<HeimdallWebViewActivity> {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    ShadowHealthConnectClient.client = FakeHealthConnectClient().apply {
        overrides.aggregateGroupByPeriod = MutableStub { emptyList() }
    }
    return Robolectric.buildActivity(HeimdallWebViewActivity::class.java).setup()
}

val fakeHealthConnect get() = ShadowHealthConnectClient.client

val HeimdallWebViewActivity.web: WebView get() = findViewById(R.id.webview)

val HeimdallWebViewActivity.bridge
    get() = shadowOf(web).getJavascriptInterface("AndroidBridge") as HeimdallWebViewActivity.ApiBridge

/** Runs the main looper until the WebView has been handed a script containing [marker]. */
fun HeimdallWebViewActivity.awaitJs(marker: String): String {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(web).lastEvaluatedJavascript
        if (js != null && marker in js) return js
        Thread.sleep(10)
    }
    throw AssertionError("no script with $marker")
}

/** The companion API: each path answers what [answers] gives it, else an empty success. */
fun companionServer(vararg answers: Pair<String, MockResponse>) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            answers.toMap()[request.path] ?: MockResponse().setBody("""{"data":{}}""")
    }
    start()
}

/** The bodies posted so far, by path (the last one of each) */
fun MockWebServer.posts(): Map<String, JSONObject> =
    generateSequence { takeRequest(100, TimeUnit.MILLISECONDS) }
        .associate { it.path!! to JSONObject(it.body.readUtf8()) }
