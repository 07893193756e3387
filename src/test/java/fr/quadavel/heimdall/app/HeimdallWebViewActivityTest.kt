package fr.quadavel.heimdall.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.util.Base64
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.work.WorkManager
import fr.quadavel.heimdall.app.health.HealthConnectReader
import fr.quadavel.heimdall.app.health.HealthSyncPrefs
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HeimdallWebViewActivityTest {

    private val jwt = "h." + Base64.encodeToString("""{"sub":"ana"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"
    private val session get() = app.getSharedPreferences("heimdall_session", Activity.MODE_PRIVATE)

    private fun scheduledSyncs() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("heimdall_health_sync").get()

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsOnSignInThenRoutesAPersistedSessionToTheDashboard() {
        val activity = startApp().get()
        assertEquals("file:///android_asset/web/signin.html", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.web.settings.javaScriptEnabled)
        assertEquals(4, (activity.getSystemService(NotificationManager::class.java)).notificationChannels.size)
        assertEquals(Color.parseColor("#0D1117"), activity.window.statusBarColor)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lock_overlay).visibility)
        assertTrue(scheduledSyncs().isEmpty())

        activity.bridge.storeJwt(jwt)
        HealthSyncPrefs(app).apply { apiKey = "key"; enabled = true }
        val again = startApp().get()
        assertEquals("file:///android_asset/web/dashboard.html", shadowOf(again.web).lastLoadedUrl)
        assertEquals(1, scheduledSyncs().size)
    }

    @Test
    fun keepsTheSessionAndRestoresItOnTheDashboard() {
        val activity = startApp().get()
        activity.bridge.storeJwt(jwt)
        assertEquals(jwt, session.getString("session_jwt", null))
        assertEquals("""{"sub":"ana"}""", session.getString("session_user", null))
        assertEquals(jwt, HealthSyncPrefs(app).jwt)

        shadowOf(activity.web).webViewClient.onPageFinished(activity.web, "file:///android_asset/web/dashboard.html")
        assertTrue("localStorage.setItem('heimdall_jwt', '$jwt')" in shadowOf(activity.web).lastEvaluatedJavascript)

        activity.bridge.clearJwt()
        assertFalse(session.contains("session_jwt"))
        assertEquals("", HealthSyncPrefs(app).jwt)
    }

    @Test
    fun locksAfterFiveMinutesAwayAndBlocksBackUntilUnlocked() {
        val controller = startApp()
        val activity = controller.get()
        val overlay = activity.findViewById<View>(R.id.lock_overlay)
        activity.bridge.storeJwt(jwt)
        for ((minutesAway, locked) in listOf(4 to false, 6 to true)) {
            controller.pause()
            session.edit().putLong("last_active_timestamp", System.currentTimeMillis() - minutesAway * 60_000L).commit()
            controller.resume()
            assertEquals(if (locked) View.VISIBLE else View.GONE, overlay.visibility)
        }
        assertEquals(View.INVISIBLE, activity.web.visibility)
        shadowOf(activity.web).pushEntryToHistory("file:///android_asset/web/signin.html")
        shadowOf(activity.web).pushEntryToHistory("file:///android_asset/web/dashboard.html")
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals("file:///android_asset/web/dashboard.html", activity.web.url)
        assertFalse(activity.isFinishing)

        // No biometric or device credential set: the button unlocks directly
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        activity.findViewById<View>(R.id.lock_unlock_btn).performClick()
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(View.VISIBLE, activity.web.visibility)
    }

    @Test
    fun guardsNavigation() {
        val activity = startApp().get()
        val client = shadowOf(activity.web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://app-server.example/auth/callback?code=abc")))
        assertEquals("file:///android_asset/web/signin.html?code=abc", shadowOf(activity.web).lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://login.example/authorize")))
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("file:///android_asset/web/dashboard.html")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://app-server.example/home")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://elsewhere.example/")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://login.example.net/")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://app-server.example.net/?code=xyz")))
        assertEquals("file:///android_asset/web/signin.html?code=abc", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun sendsNativeRequestsAndReportsTheirOutcome() {
        val activity = startApp().get()
        val server = companionServer("/api/items" to MockResponse().setResponseCode(201).setBody("""{"id":"é"}"""))
        activity.bridge.apiRequest("POST", server.url("/api/items").toString(), """{"name":"a"}""", jwt, "cb1")
        val sent = server.takeRequest()
        assertEquals("""{"name":"a"}""", sent.body.readUtf8())
        assertEquals("12", sent.getHeader("Content-Length"))
        assertEquals("Bearer $jwt", sent.getHeader("Authorization"))
        val ok = activity.awaitJs("cb1")
        assertTrue(ok, "(201,atob('" + Base64.encodeToString("""{"id":"é"}""".toByteArray(), Base64.NO_WRAP) in ok)

        activity.bridge.apiRequest("DELETE", server.url("/api/items/1").toString(), "", "", "cb2")
        val delete = server.takeRequest()
        assertEquals("0", delete.getHeader("Content-Length"))
        assertEquals(null, delete.getHeader("Authorization"))

        server.shutdown()
        activity.bridge.apiRequest("GET", server.url("/api/items").toString(), "", jwt, "cb3")
        val failed = activity.awaitJs("cb3")
        val body = Regex("atob\\('([^']*)'\\)").find(failed)!!.groupValues[1]
        assertTrue(failed, "(0,atob(" in failed)
        assertTrue(JSONObject(String(Base64.decode(body, Base64.DEFAULT))).has("error"))
    }

    @Test
    fun reportsHealthConnectAvailabilityAndPermissions() {
        val activity = startApp().get()
        assertEquals("""{"available":true,"installed":true}""", activity.bridge.isHealthConnectAvailable())

        activity.bridge.hasHealthPermissions("p1")
        assertTrue(""""allGranted":true""" in activity.awaitJs("_hcCallback_p1"))

        activity.bridge.requestHealthPermissions()
        shadowOf(activity).lastRequestedPermission.run {
            val granted = IntArray(requestedPermissions.size) { if (it < 3) 0 else -1 }
            @Suppress("DEPRECATION") activity.onRequestPermissionsResult(requestCode, requestedPermissions, granted)
        }
        val js = activity.awaitJs("_healthPermissionCallback(")
        assertTrue(js, """{"granted":3,"total":${HealthConnectReader.PERMISSIONS.size},"allGranted":false}""" in js)
    }

    @Test
    fun storesSyncSettingsAndReschedules() {
        val activity = startApp().get()
        activity.bridge.configureHealthSync("key", "http://127.0.0.1:9")
        activity.bridge.setHealthSyncInterval(30)
        val status = JSONObject(activity.bridge.getHealthSyncStatus())
        assertEquals(true, status.getBoolean("enabled"))
        assertEquals(true, status.getBoolean("apiKey"))
        assertEquals("http://127.0.0.1:9", status.getString("serverUrl"))
        assertEquals(30, status.getInt("interval_minutes"))
        val work = scheduledSyncs().single { !it.state.isFinished }
        assertEquals(30 * 60_000L, work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun refusesToSyncWhenNotConfigured() {
        val activity = startApp().get()
        activity.bridge.triggerHealthSync("s1")
        assertTrue("Health sync not configured" in activity.awaitJs("_hcCallback_s1"))
        activity.bridge.triggerHealthFullSync(30, "s2")
        assertTrue("Health sync not configured" in activity.awaitJs("_hcCallback_s2"))
    }

    @Test
    fun postsNotificationsOnTheNamedChannelOrHealth() {
        val activity = startApp().get()
        activity.bridge.showAndroidNotification("Bank", "Paid", "finance", 1)
        activity.bridge.showAndroidNotification("Steps", "Goal", "other", 2)
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertEquals("finance", nm.getNotification(1).channelId)
        assertEquals("health", nm.getNotification(2).channelId)
        val tap = shadowOf(nm.getNotification(2).contentIntent).savedIntent
        assertEquals(HeimdallWebViewActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun handsPickedFilesToThePage() {
        val activity = startApp().get()
        val a = Uri.parse("content://files/a")
        val b = Uri.parse("content://files/b")
        val several = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        for ((code, data, expected) in listOf(
            Triple(Activity.RESULT_OK, Intent().setData(a), listOf(a)),
            Triple(Activity.RESULT_OK, several, listOf(a, b)),
            Triple(Activity.RESULT_CANCELED, null, emptyList()),
        )) {
            var picked: List<Uri>? = null
            shadowOf(activity.web).webChromeClient.onShowFileChooser(activity.web, ValueCallback { picked = it.toList() }, null)
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
            shadowOf(activity).receiveResult(chooser.intent, code, data)
            assertEquals(expected, picked)
        }
    }

    @Test
    fun obeysDebugBroadcasts() {
        val activity = startApp().get()
        fun send(action: String, key: String? = null, value: String? = null) {
            activity.sendBroadcast(Intent("fr.quadavel.heimdall.app.$action").putExtra(key, value), Manifest.permission.DUMP)
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        send("NAVIGATE", "page", "dashboard.html")
        assertEquals("file:///android_asset/web/dashboard.html", shadowOf(activity.web).lastLoadedUrl)
        send("EVAL_JS", "js", "document.title")
        assertEquals("document.title", shadowOf(activity.web).lastEvaluatedJavascript)
        send("SCREENSHOT_LOG")
        assertTrue("JSON.stringify({url: location.href" in shadowOf(activity.web).lastEvaluatedJavascript)
    }

    @Test
    fun logsWebViewTroubleAndRecreatesOnADeadRenderer() {
        val controller = startApp()
        val activity = controller.get()
        shadowOf(activity.web).webChromeClient.onConsoleMessage(
            ConsoleMessage("boom", "file:///android_asset/web/signin.html", 7, ConsoleMessage.MessageLevel.ERROR))
        shadowOf(activity.web).webViewClient.onReceivedError(activity.web, request("https://app-server.example/"),
            object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
            })
        val logged = ShadowLog.getLogsForTag("HeimdallWebView").map { it.msg }
        assertTrue("JS[E] file:///android_asset/web/signin.html:7 boom" in logged)
        assertTrue("WebView main frame error: net::ERR_NAME_NOT_RESOLVED (code=-2)" in logged)

        assertTrue(shadowOf(activity.web).webViewClient.onRenderProcessGone(activity.web, null))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(controller.get() !== activity)
    }
}
