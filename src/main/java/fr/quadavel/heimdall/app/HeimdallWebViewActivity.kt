/*
 * Hosts one WebView that shows bundled HTML pages and gives their scripts a native bridge for HTTP
 * calls, session storage, Health Connect access, background sync setup and notifications. onCreate
 * wires the lock overlay, the activity-result launchers, the notification channels and the WebView
 * clients, then loads the dashboard when a JWT is stored and the sign-in page otherwise. The
 * stored JWT and a last-active timestamp drive the lock: onPause records the time, and onResume
 * hides the page behind a biometric or device-credential prompt once more than five minutes have
 * passed. Bridge methods run off the UI thread or in coroutines and answer by evaluating a named
 * window callback on the UI thread. A broadcast receiver, registered only between onStart and
 * onStop, lets permitted senders navigate, run script or log page info.
 */
package fr.quadavel.heimdall.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope

import fr.quadavel.heimdall.app.health.HealthConnectReader
import fr.quadavel.heimdall.app.health.HealthSyncManager
import fr.quadavel.heimdall.app.health.HealthSyncPrefs
import fr.quadavel.heimdall.app.health.HealthSyncWorker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * WebView Activity
 *
 * Loads the local dashboard from assets/web/ using a file:// URL.
 * Exposes a JavaScript bridge ("AndroidBridge") so the web layer can
 * call native APIs (e.g. native HTTP requests).
 */
class HeimdallWebViewActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate. Every later use, including the lock toggles, bridge callbacks and
     * broadcast handlers, assumes onCreate has already run, because reading a lateinit property
     * before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var webView: WebView

    // Health sync preferences
    private val healthSyncPrefs by lazy { HealthSyncPrefs(this) }

    // File upload callback for HTML file inputs
    private lateinit var fileChooserLauncher: androidx.activity.result.ActivityResultLauncher<Intent>

    // Health Connect permissions launcher
    private lateinit var healthPermissionLauncher: androidx.activity.result.ActivityResultLauncher<Set<String>>

    // Lock screen
    private lateinit var lockOverlay: LinearLayout
    /**
     * True while the overlay covers the page. onResume checks it so an already locked screen is
     * not locked again, and onBackPressed ignores Back while it is set.
     */
    private var isLocked = false

    // ── Persistent session ──────────────────────────────────────────────────

    /** Server URL */
    private val serverUrl: String
        get() = "https://app-server.example"

    /** Server hostname for WebView redirect interception */
    private val serverHost: String by lazy {
        // Parsed once on first use. isOn in shouldOverrideUrlLoading compares redirect hosts
        // against this value, and the fallback applies only when the URL has no host part.
        Uri.parse(serverUrl).host ?: "app-server.example"
    }

    /**
     * Private preferences file holding session_jwt, session_user and last_active_timestamp.
     * hasPersistedSession, onPageFinished and shouldRequireBiometric read these same keys, so
     * renaming a key means changing every reader and writer together.
     */
    private val sessionPrefs by lazy {
        getSharedPreferences("heimdall_session", MODE_PRIVATE)
    }

    /**
     * Pending WebView callback saved by onShowFileChooser. The fileChooserLauncher result handler
     * answers it and then clears it, so each pending request is answered once.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * HTTP client for native API calls.
     *
     * Uses HTTP/1.1 only. The network interceptor sets an explicit Content-Length
     * and drops Transfer-Encoding on requests whose body length is known.
     */
    private val httpClient = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(true)
        .followSslRedirects(true)
        .addNetworkInterceptor { chain ->
            val original = chain.request()
            val body = original.body
            // contentLength() returns -1 when the size is unknown, so streaming bodies keep their
            // original headers. Any known size, including 0 for an empty POST, gets an explicit
            // Content-Length header.
            if (body != null && body.contentLength() >= 0) {
                val fixed = original.newBuilder()
                    .header("Content-Length", body.contentLength().toString())
                    .removeHeader("Transfer-Encoding")
                    .build()
                chain.proceed(fixed)
            } else {
                chain.proceed(original)
            }
        }
        .build()

    /** Check if we have a persisted session (JWT saved from a previous sign-in) */
    private fun hasPersistedSession(): Boolean {
        // A blank stored value is treated the same as a missing key, and both lead to the sign-in
        // page.
        val jwt = sessionPrefs.getString("session_jwt", null)
        return !jwt.isNullOrBlank()
    }

    /** Get the persisted JWT, if any */
    private fun getPersistedJwt(): String? = sessionPrefs.getString("session_jwt", null)

    /** Store the JWT for persistent session */
    private fun persistSession(jwt: String, userData: String) {
        // apply() writes to disk asynchronously but updates the in-memory values at once, so a
        // following getPersistedJwt already sees the new token.
        sessionPrefs.edit()
            .putString("session_jwt", jwt)
            .putString("session_user", userData)
            .apply()
    }

    /** Clear the persisted session on logout */
    private fun clearPersistedSession() {
        // Removing last_active_timestamp as well means shouldRequireBiometric treats the next
        // session as a first launch until updateLastActive runs again.
        sessionPrefs.edit()
            .remove("session_jwt")
            .remove("session_user")
            .remove("last_active_timestamp")
            .apply()
    }

    /** Update the last-active timestamp */
    private fun updateLastActive() {
        sessionPrefs.edit()
            .putLong("last_active_timestamp", System.currentTimeMillis())
            .apply()
    }

    /** Check if > 5 minutes have passed since last active */
    private fun shouldRequireBiometric(): Boolean {
        // A value of 0 means no time has been recorded yet. For example, last active at 1,000,000
        // ms and now at 1,300,001 ms gives 300,001 > 300,000, so a lock is required; a gap of
        // exactly 300,000 ms does not trigger it.
        val lastActive = sessionPrefs.getLong("last_active_timestamp", 0)
        if (lastActive == 0L) return false // first launch, no lock
        return (System.currentTimeMillis() - lastActive) > 5 * 60 * 1000
    }

    /** Check if device supports biometric auth */
    private fun canUseBiometric(): Boolean {
        val biometricManager = BiometricManager.from(this)
        // Weak biometrics and the device PIN, pattern or password both count, so a device with
        // only a screen lock still reports success. This set must stay equal to the one passed to
        // the prompt builder below.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        return biometricManager.canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS
    }

    private var biometricPromptShown = false

    /** Show fingerprint/PIN prompt and unlock on success */
    private fun showBiometricPrompt() {
        // Every callback below resets the flag, so a new prompt can open after any outcome.
        if (biometricPromptShown) return  // prevent stacking prompts
        biometricPromptShown = true

        // Callbacks are delivered on the main executor, so unlockApp can change view visibility
        // directly.
        val executor = ContextCompat.getMainExecutor(this)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.d("HeimdallWebView", "Biometric authentication succeeded")
                biometricPromptShown = false
                unlockApp()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.w("HeimdallWebView", "Biometric auth error: $errorCode $errString")
                biometricPromptShown = false
                // No usable biometric or device credential — unlock so user isn't stuck
                if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ||
                    errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                    errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                    unlockApp()
                }
                // Other errors — let user tap the retry button
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.w("HeimdallWebView", "Biometric authentication failed (wrong fingerprint)")
                // After a rejected attempt the system prompt stays open for another try. Resetting
                // the flag here also lets a tap on the overlay request a prompt again.
                biometricPromptShown = false
                // User can try again
            }
        }

        // No negative button is set, because the builder rejects one when DEVICE_CREDENTIAL is
        // among the allowed authenticators.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Heimdall")
            .setSubtitle("Verify your identity to continue")
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()

        // A new BiometricPrompt tied to this activity is created on every call.
        BiometricPrompt(this, executor, callback).authenticate(promptInfo)
    }

    /** Show lock overlay and hide the WebView */
    private fun lockApp() {
        isLocked = true
        lockOverlay.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the WebView laid out with its page loaded while it is
        // hidden.
        webView.visibility = View.INVISIBLE
    }

    /** Remove lock overlay and resume */
    private fun unlockApp() {
        isLocked = false
        lockOverlay.visibility = View.GONE
        webView.visibility = View.VISIBLE
        // Restarts the five-minute idle window from the moment of unlock.
        updateLastActive()
    }

    /**
     * The order here matters. Both registerForActivityResult calls run before the activity starts,
     * as the Activity Result API requires. The WebView also gets its settings and clients before
     * the first loadUrl, so the first page load already passes through shouldOverrideUrlLoading
     * and onPageFinished.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)

        // Initialize lock overlay
        lockOverlay = findViewById(R.id.lock_overlay)
        // Without an enrolled biometric or screen lock the button unlocks at once, so the overlay
        // cannot trap the user.
        findViewById<TextView>(R.id.lock_unlock_btn).setOnClickListener {
            // Check if biometric is available
            if (canUseBiometric()) {
                showBiometricPrompt()
            } else {
                // No biometric — just unlock
                unlockApp()
            }
        }
        // Also tap anywhere on overlay to re-prompt
        lockOverlay.setOnClickListener {
            if (canUseBiometric()) {
                showBiometricPrompt()
            } else {
                unlockApp()
            }
        }

        // Initialize Health Connect permissions launcher
        healthPermissionLauncher = registerForActivityResult(
            PermissionController.createRequestPermissionResultContract()
        ) { granted ->
            Log.d("HeimdallWebView", "Health Connect permissions result: ${granted.size} granted")
            // Notify the WebView so the UI can update.
            runOnUiThread {
                // For example, 3 permissions granted out of 5 sends
                // {granted:3,total:5,allGranted:false}. allGranted checks the exact set with
                // containsAll, not the count.
                val result = JSONObject().apply {
                    put("granted", granted.size)
                    put("total", HealthConnectReader.PERMISSIONS.size)
                    put("allGranted", granted.containsAll(HealthConnectReader.PERMISSIONS))
                }
                // The JSONObject's string form is inserted as a JavaScript object literal. The
                // page must already define window._healthPermissionCallback, otherwise the result
                // is dropped silently.
                webView.evaluateJavascript(
                    "try{if(window._healthPermissionCallback){window._healthPermissionCallback($result);}}catch(e){console.error('HC perm callback error:'+e);}",
                    null
                )
            }
        }

        // Create notification channels
        val nm = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
        // Creating a channel whose id already exists keeps the user's settings and only updates
        // its name and description, so this runs on every onCreate. showAndroidNotification maps
        // unknown names onto the health channel.
        nm.createNotificationChannel(android.app.NotificationChannel(
            "heimdall_health_sync", "Health Sync", android.app.NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Background health data synchronization" })
        nm.createNotificationChannel(android.app.NotificationChannel(
            "finance", "Finance Alerts", android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Finance and banking notifications" })
        nm.createNotificationChannel(android.app.NotificationChannel(
            "health", "Health Alerts", android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Health monitoring notifications" })
        nm.createNotificationChannel(android.app.NotificationChannel(
            "package", "Package Updates", android.app.NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Package delivery status updates" })

        // Schedule background health sync from saved prefs
        if (healthSyncPrefs.apiKey.isNotBlank() && healthSyncPrefs.enabled) {
            // Scheduled only when a key is stored and sync is enabled. setHealthSyncInterval and
            // configureHealthSync reschedule later when those settings change.
            HealthSyncWorker.schedule(this, healthSyncPrefs.syncIntervalMinutes)
        }

        // Initialize file chooser launcher
        fileChooserLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val results = if (result.resultCode == Activity.RESULT_OK) {
                // Single file or multiple files
                when {
                    // A single pick arrives in data and a multi-pick in clipData, and data is
                    // checked first. A cancelled or empty result still calls back with an empty
                    // array, so the page's file input is not left waiting.
                    result.data?.data != null -> arrayOf(result.data!!.data!!)
                    result.data?.clipData != null -> {
                        val clipData = result.data!!.clipData!!
                        Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    }
                    else -> null
                }
            } else null
            fileUploadCallback?.onReceiveValue(results ?: arrayOf())
            fileUploadCallback = null
        }

        applySystemBarColors()

        webView = findViewById(R.id.webview)
        // JavaScript and DOM storage support the bridge calls and the localStorage keys that
        // onPageFinished restores.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.databaseEnabled = true
        // Zoom is disabled and the page's viewport meta tag controls the width, so the dashboard
        // lays out like a native screen.
        webView.settings.setSupportZoom(false)
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        // Enable cookies
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView instance, so this must follow the
        // findViewById that assigns webView.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        // Expose native bridge to JavaScript as window.AndroidBridge
        webView.addJavascriptInterface(ApiBridge(), "AndroidBridge")

        // Intercept OAuth callback redirect so WebView handles it.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString() ?: return false
                val host = request.url?.host ?: ""
                val code = request.url?.getQueryParameter("code")
                // Matches a host or any of its subdomains. With name example.org, both example.org
                // and api.example.org match, while badexample.org does not because of the leading
                // dot.
                fun isOn(name: String) = host == name || host.endsWith(".$name")
                if (isOn(serverHost) && code != null) {
                    Log.d("HeimdallWebView", "OAuth callback intercepted")
                    // The code value is passed unchanged as the query of the bundled sign-in page.
                    view?.loadUrl("file:///android_asset/web/signin.html?code=$code")
                    return true
                }
                // Allow navigation to the auth server (still the OAuth flow)
                if (isOn("login.example") || isOn("authentik")) {
                    return false
                }
                if (url.startsWith("file://")) return false
                Log.d("HeimdallWebView", "Blocked external URL: $url")
                return true
            }

            // Fires for both bundled pages, but only the dashboard restores the session. The
            // script writes localStorage only when heimdall_jwt is absent and then reloads, so the
            // reloaded page finds the key and does not loop. Restoration also needs a non-blank
            // stored user.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Flush cookies to persistent storage
                CookieManager.getInstance().flush()

                // If we just loaded the dashboard and have a persisted JWT, restore the
                // session into localStorage from native SharedPreferences.
                if (url != null && (url.contains("dashboard.html") || url.contains("signin.html"))) {
                    val jwt = getPersistedJwt()
                    val userJson = sessionPrefs.getString("session_user", null)
                    if (!jwt.isNullOrBlank() && !userJson.isNullOrBlank()) {
                        // Both values are placed inside single-quoted JavaScript strings. A user
                        // value of {"n":"O'Neil"} becomes {"n":"O\'Neil"}. Backslashes are doubled
                        // first so the escapes added afterwards are not doubled again, and
                        // newlines are removed.
                        val safeJwt = jwt.replace("'", "\\'")
                        val safeUser = userJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "")
                        if (url.contains("dashboard.html")) {
                            webView.evaluateJavascript("""
                                (function(){
                                    if (!localStorage.getItem('heimdall_jwt')) {
                                        localStorage.setItem('heimdall_jwt', '${safeJwt}');
                                        localStorage.setItem('heimdall_user', '${safeUser}');
                                        console.log('[Native] Session restored from persistent storage');
                                        location.reload();
                                    }
                                })();
                            """.trimIndent(), null)
                        }
                    }
                }
            }

            // Recover from WebView renderer crash (OOM, GPU error, etc.)
            // Instead of killing the app, destroy and recreate the WebView
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // Returning true tells the WebView that the app has handled the renderer loss;
                // returning false lets the system end the app process. The dead WebView cannot be
                // reused, so recreate() runs onCreate again, which builds a new WebView and routes
                // from the stored session.
                val didCrash = detail?.didCrash()
                val priority = detail?.rendererPriorityAtExit()
                Log.e("HeimdallWebView", "WebView renderer crashed! didCrash=$didCrash, priority=$priority")
                // Recreate the activity to get a fresh WebView
                runOnUiThread {
                    try {
                        webView.destroy()
                    } catch (e: Exception) {
                        Log.e("HeimdallWebView", "Error destroying webview: ${e.message}")
                    }
                    // Recreate the activity for a fresh WebView instance
                    recreate()
                }
                return true // We handled it
            }

            // Log main-frame load errors
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Failures of subresources such as images or scripts are ignored, so only
                // page-level load errors are logged.
                if (request?.isForMainFrame == true) {
                    val desc = error?.description
                    val code = error?.errorCode
                    Log.e("HeimdallWebView", "WebView main frame error: $desc (code=$code)")
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            // Maps the page's console level to a Logcat priority and tags the source and line.
            // Returning true marks the message as handled.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    val level = when (it.messageLevel()) {
                        ConsoleMessage.MessageLevel.ERROR -> "E"
                        ConsoleMessage.MessageLevel.WARNING -> "W"
                        else -> "D"
                    }
                    Log.println(
                        when (level) { "E" -> Log.ERROR; "W" -> Log.WARN; else -> Log.DEBUG },
                        "HeimdallWebView",
                        "JS[$level] ${it.sourceId()}:${it.lineNumber()} ${it.message()}"
                    )
                }
                return true
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: android.webkit.WebChromeClient.FileChooserParams?): Boolean {
                // Any earlier pending callback is answered with null first, so the previous
                // request is not left open when a new one replaces it.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                // createIntent builds a picker from the input's accept types and multiple
                // attribute. The generic any-type picker is used only when no params are given.
                val intent = fileChooserParams?.createIntent() ?: android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(android.content.Intent.CATEGORY_OPENABLE)
                }
                fileChooserLauncher.launch(intent)
                return true
            }
        }

        // Route to dashboard if we have a persisted session, otherwise to sign-in.
        if (hasPersistedSession()) {
            Log.d("HeimdallWebView", "Persisted session found — loading dashboard directly")
            webView.loadUrl("file:///android_asset/web/dashboard.html")
        } else {
            webView.loadUrl("file:///android_asset/web/signin.html")
        }
    }

    override fun onResume() {
        super.onResume()
        // Locks only when a session exists, the idle window has passed and the screen is not
        // already locked. Otherwise the timestamp is refreshed, except while locked, so idle time
        // keeps counting until an unlock.
        if (hasPersistedSession() && shouldRequireBiometric() && !isLocked) {
            lockApp()
            // Auto-prompt for auth
            if (canUseBiometric()) {
                showBiometricPrompt()
            }
        } else if (!isLocked) {
            updateLastActive()
        }
    }

    override fun onPause() {
        super.onPause()
        // Recording on every pause means the five-minute idle window starts when the user leaves
        // the app, not at the last interaction.
        updateLastActive()
    }

    private fun applySystemBarColors() {
        // Both bars get the dark background. The light-appearance flags are cleared in both
        // branches so the system draws light icons on the dark bars.
        val bgColor = Color.parseColor("#0D1117")
        window.statusBarColor = bgColor
        window.navigationBarColor = bgColor

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv())
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction("fr.quadavel.heimdall.app.NAVIGATE")
            addAction("fr.quadavel.heimdall.app.EVAL_JS")
            addAction("fr.quadavel.heimdall.app.SCREENSHOT_LOG")
        }
        // Only senders holding DUMP (e.g. the adb shell) may deliver these actions
        val senderPermission = android.Manifest.permission.DUMP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload taking a receiver flag exists from API 33. In both branches the
            // senderPermission argument limits which senders can deliver these actions.
            registerReceiver(navReceiver, filter, senderPermission, null, RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(navReceiver, filter, senderPermission, null)
        }
    }

    override fun onStop() {
        super.onStop()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The exception is swallowed so onStop never crashes here.
        try { unregisterReceiver(navReceiver) } catch (_: Exception) {}
    }

    /**
     * Runtime-registered receivers get onReceive on the main thread, so runOnUiThread runs the
     * WebView calls immediately. The receiver exists only while the activity is started.
     */
    private val navReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "fr.quadavel.heimdall.app.NAVIGATE" -> {
                    val page = intent.getStringExtra("page")
                    if (page != null) {
                        Log.d("HeimdallWebView", "ADB navigate: $page")
                        runOnUiThread { webView.loadUrl("file:///android_asset/web/$page") }
                    }
                }
                "fr.quadavel.heimdall.app.EVAL_JS" -> {
                    val js = intent.getStringExtra("js")
                    if (js != null) {
                        Log.d("HeimdallWebView", "ADB evalJS: $js")
                        runOnUiThread { webView.evaluateJavascript(js, null) }
                    }
                }
                "fr.quadavel.heimdall.app.SCREENSHOT_LOG" -> {
                    // Log current page info for debugging
                    runOnUiThread {
                        // The result arrives as a JSON-encoded string. window._heimdallErrors
                        // falls back to an empty array when the page never set it.
                        webView.evaluateJavascript("(function(){ return JSON.stringify({url: location.href, title: document.title, errors: window._heimdallErrors || []}); })()") { result ->
                            Log.i("HeimdallWebView", "PAGE_INFO: $result")
                        }
                    }
                }
            }
        }
    }

    @Deprecated("Use OnBackPressedCallback instead")
    override fun onBackPressed() {
        if (isLocked) {
            // Block back press while locked — don't allow navigation away from lock screen
            return
        }
        // Steps back through the WebView's history first, so Back returns to the previous page
        // before the activity closes.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * JavaScript bridge exposed as window.AndroidBridge.
     */
    inner class ApiBridge {

        /**
         * Called synchronously from JavaScript, and the string is returned directly to the caller.
         */
        @JavascriptInterface
        fun getServerUrl(): String = serverUrl

        /**
         * Returns at once and performs the call on a new thread. The page receives
         * window[callbackId](status, text). Status 0 with an {"error":...} body means no HTTP
         * response was obtained, while HTTP error statuses pass through with their bodies.
         */
        @JavascriptInterface
        fun apiRequest(method: String, url: String, body: String, jwt: String, callbackId: String) {
            Log.d("HeimdallWebView", "apiRequest: $method $url bodyLen=${body.length}")

            val activity = this@HeimdallWebViewActivity

            kotlin.concurrent.thread {
                var statusCode = 0
                var responseBody = ""

                try {
                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    val bodyBytes = body.toByteArray(Charsets.UTF_8)

                    // For POST/PUT/DELETE always use explicit bytes (even when empty) so OkHttp
                    // sets Content-Length correctly
                    val requestBody: RequestBody? = when {
                        // Only POST, PUT and DELETE get a body, and other methods get null, which
                        // OkHttp requires for GET and HEAD. For example, a DELETE with body ""
                        // gets a zero-length body, and Content-Length: 0 is sent.
                        body.isNotEmpty() && (method == "POST" || method == "PUT" || method == "DELETE") ->
                            bodyBytes.toRequestBody(mediaType)
                        method == "POST" || method == "PUT" || method == "DELETE" ->
                            ByteArray(0).toRequestBody(mediaType)
                        else -> null
                    }

                    val reqBuilder = Request.Builder()
                        .url(url)
                        .method(method, requestBody)
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json; charset=utf-8")

                    // A blank token sends no Authorization header at all.
                    if (jwt.isNotBlank()) {
                        reqBuilder.header("Authorization", "Bearer $jwt")
                    }

                    if (requestBody != null) {
                        val cl = requestBody.contentLength()
                        reqBuilder.header("Content-Length", cl.toString())
                    }

                    // execute() blocks this worker thread. The body is read fully into a String
                    // before the response is closed.
                    val response = httpClient.newCall(reqBuilder.build()).execute()
                    statusCode = response.code
                    responseBody = response.body?.string() ?: ""
                    response.close()
                    Log.d("HeimdallWebView", "apiRequest response: $statusCode body=${responseBody.take(100)}")
                } catch (e: Exception) {
                    Log.e("HeimdallWebView", "API request failed: ${e.message}", e)
                    statusCode = 0
                    // Double quotes in the message become single quotes so the hand-built JSON
                    // stays parseable. A null message yields Network error.
                    responseBody = "{\"error\":\"${e.message?.replace("\"", "'") ?: "Network error"}\"}"
                }

                // Deliver result back to WebView on the main thread via Base64 encoding.
                // Base64 avoids newline/special char breaks in evaluateJavascript().
                val bodyBytes = responseBody.toByteArray(Charsets.UTF_8)
                // For example, a body of {"a":1} is sent as eyJhIjoxfQ==, and for ASCII content
                // atob returns the original text.
                val base64Body = android.util.Base64.encodeToString(bodyBytes, android.util.Base64.NO_WRAP)
                // evaluateJavascript must be called on the WebView's UI thread, not on this worker
                // thread.
                activity.runOnUiThread {
                    try {
                        val script = "try{if(window['${callbackId}']){window['${callbackId}'](${statusCode},atob('${base64Body}'));}}catch(e){console.error('Callback error:'+e.message);}"
                        activity.webView.evaluateJavascript(script, null)
                    } catch (e: Exception) {
                        Log.e("HeimdallWebView", "Failed to deliver API callback: ${e.message}")
                    }
                }
            }
        }

        /**
         * Writes the token to two stores: HealthSyncPrefs for the background worker, and the
         * session preferences that drive startup routing and the lock. The decoded middle segment
         * becomes session_user. A token without a second segment, or with bad encoding, is still
         * saved but with an empty user, and onPageFinished then skips restoration.
         */
        @JavascriptInterface
        fun storeJwt(jwt: String) {
            // Store JWT for HealthSyncWorker (background sync)
            val prefs = HealthSyncPrefs(this@HeimdallWebViewActivity)
            prefs.jwt = jwt
            // Also persist the session with the decoded payload
            try {
                val payload = jwt.split(".")[1]
                // URL_SAFE with NO_PADDING matches JWT segments, which use - and _ and omit
                // trailing = characters.
                val decoded = android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING)
                val decodedStr = String(decoded, Charsets.UTF_8)
                persistSession(jwt, decodedStr)
                Log.d("HeimdallWebView", "JWT stored for background sync + persistent session")
            } catch (e: Exception) {
                persistSession(jwt, "")
                Log.w("HeimdallWebView", "JWT stored but payload decode failed: ${e.message}")
            }
        }

        @JavascriptInterface
        fun clearJwt() {
            // Blanks the worker's token and removes the session keys, so the next launch opens
            // sign-in. The page's own localStorage is not changed here.
            HealthSyncPrefs(this@HeimdallWebViewActivity).jwt = ""
            clearPersistedSession()
            Log.d("HeimdallWebView", "JWT cleared — session ended")
        }

        // ── Health Connect ───────────────────────────────────────────────

        @JavascriptInterface
        fun isHealthConnectAvailable(): String {
            // Only SDK_UNAVAILABLE counts as not installed. A status that needs a provider update
            // therefore reports installed true but available false.
            return try {
                val status = HealthConnectClient.getSdkStatus(this@HeimdallWebViewActivity)
                val available = status == HealthConnectClient.SDK_AVAILABLE
                val installed = status != HealthConnectClient.SDK_UNAVAILABLE
                """{"available":$available,"installed":$installed}"""
            } catch (e: Exception) {
                Log.e("HeimdallWebView", "isHealthConnectAvailable error: ${e.message}")
                """{"available":false,"installed":false}"""
            }
        }

        @JavascriptInterface
        fun requestHealthPermissions() {
            val activity = this@HeimdallWebViewActivity
            activity.runOnUiThread {
                try {
                    // The launcher must be used on the main thread. Its result arrives in the
                    // callback registered in onCreate, which calls
                    // window._healthPermissionCallback.
                    activity.healthPermissionLauncher.launch(HealthConnectReader.PERMISSIONS)
                } catch (e: Exception) {
                    Log.e("HeimdallWebView", "Failed to launch HC permissions: ${e.message}")
                }
            }
        }

        @JavascriptInterface
        fun hasHealthPermissions(callbackId: String) {
            val activity = this@HeimdallWebViewActivity
            // lifecycleScope runs this coroutine on the main dispatcher and suspends during
            // getGrantedPermissions. The answer goes to window['_hcCallback_' + callbackId].
            activity.lifecycleScope.launch {
                try {
                    val client = HealthConnectClient.getOrCreate(activity)
                    val permController = client.permissionController
                    val granted = permController.getGrantedPermissions()
                    val allGranted = granted.containsAll(HealthConnectReader.PERMISSIONS)
                    val result = JSONObject().apply {
                        put("granted", granted.size)
                        put("total", HealthConnectReader.PERMISSIONS.size)
                        put("allGranted", allGranted)
                    }
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){console.error('HC perm check error:'+e);}",
                            null
                        )
                    }
                } catch (e: Exception) {
                    Log.e("HeimdallWebView", "hasHealthPermissions error: ${e.message}")
                    val error = e.message
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']({\"error\":\"${error?.replace("\"", "'")}\"});}}catch(e){}",
                            null
                        )
                    }
                }
            }
        }

        /**
         * Answers with a not-configured result at once when either the API key or the server URL
         * is blank. Otherwise it builds a dedicated client with much longer read and write
         * timeouts than httpClient, seeds the manager with both stored timestamps, and runs
         * performSync inside lifecycleScope.
         */
        @JavascriptInterface
        fun triggerHealthSync(callbackId: String) {
            Log.d("HeimdallWebView", "triggerHealthSync: callback=$callbackId")
            val activity = this@HeimdallWebViewActivity
            val syncPrefs = HealthSyncPrefs(activity)

            if (syncPrefs.apiKey.isBlank() || syncPrefs.serverUrl.isBlank()) {
                activity.runOnUiThread {
                    val result = JSONObject().apply {
                        put("success", false)
                        put("error", "Health sync not configured")
                    }
                    activity.webView.evaluateJavascript(
                        "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){}",
                        null
                    )
                }
                return
            }

            activity.lifecycleScope.launch {
                try {
                    // User-triggered syncs use long read/write timeouts
                    val client = OkHttpClient.Builder()
                        .protocols(listOf(Protocol.HTTP_1_1))
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(180, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build()
                    val manager = HealthSyncManager(
                        activity,
                        syncPrefs.serverUrl,
                        syncPrefs.apiKey,
                        client,
                    )
                    manager.setTimestamps(
                        syncPrefs.lastSyncTimestamp,
                        syncPrefs.lastFullResyncTimestamp,
                    )

                    val report = manager.performSync()

                    // Save the last sync status for the UI
                    if (report.errors.isEmpty()) {
                        syncPrefs.lastSyncTimestamp = System.currentTimeMillis()
                        if (report.isFullResync) {
                            syncPrefs.lastFullResyncTimestamp = System.currentTimeMillis()
                        }
                        syncPrefs.lastSyncStatus = report.toJson().toString()
                    } else {
                        syncPrefs.lastSyncStatus = report.toJson().toString()
                    }

                    // lastSyncStatus is put as a string, so the page receives JSON text inside the
                    // object and must parse it itself.
                    val result = JSONObject().apply {
                        put("success", report.errors.isEmpty())
                        put("lastSyncStatus", syncPrefs.lastSyncStatus)
                    }
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){console.error('HC sync callback error:'+e);}",
                            null
                        )
                    }
                } catch (e: Exception) {
                    Log.e("HeimdallWebView", "Sync error", e)
                    // For exceptions the status is built by hand, and double quotes in the message
                    // are swapped for single quotes to keep it valid JSON.
                    syncPrefs.lastSyncStatus = """{"status":"error","message":"${e.message?.replace("\"", "'")}"}"""
                    val result = JSONObject().apply {
                        put("success", false)
                        put("error", e.message ?: "Unknown error")
                    }
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){}",
                            null
                        )
                    }
                }
            }
        }

        @JavascriptInterface
        fun triggerHealthFullSync(days: Int, callbackId: String) {
            Log.d("HeimdallWebView", "triggerHealthFullSync: $days days, callback=$callbackId")
            val activity = this@HeimdallWebViewActivity
            val syncPrefs = HealthSyncPrefs(activity)

            if (syncPrefs.apiKey.isBlank() || syncPrefs.serverUrl.isBlank()) {
                activity.runOnUiThread {
                    val result = JSONObject().apply {
                        put("success", false)
                        put("error", "Health sync not configured")
                    }
                    activity.webView.evaluateJavascript(
                        "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){}",
                        null
                    )
                }
                return
            }

            activity.lifecycleScope.launch {
                try {
                    val client = OkHttpClient.Builder()
                        .protocols(listOf(Protocol.HTTP_1_1))
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(180, TimeUnit.SECONDS)
                        .writeTimeout(120, TimeUnit.SECONDS)
                        .build()
                    val manager = HealthSyncManager(
                        activity,
                        syncPrefs.serverUrl,
                        syncPrefs.apiKey,
                        client,
                    )
                    manager.setTimestamps(
                        syncPrefs.lastSyncTimestamp,
                        syncPrefs.lastFullResyncTimestamp,
                    )

                    val report = manager.performSync(days)

                    if (report.errors.isEmpty()) {
                        syncPrefs.lastSyncTimestamp = System.currentTimeMillis()
                        syncPrefs.lastFullResyncTimestamp = System.currentTimeMillis()
                        syncPrefs.lastSyncStatus = report.toJson().toString()
                    } else {
                        syncPrefs.lastSyncStatus = report.toJson().toString()
                    }

                    val result = JSONObject().apply {
                        put("success", report.errors.isEmpty())
                        put("lastSyncStatus", syncPrefs.lastSyncStatus)
                    }
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){console.error('HC full sync callback error:'+e);}",
                            null
                        )
                    }
                } catch (e: Exception) {
                    Log.e("HeimdallWebView", "Full sync error", e)
                    syncPrefs.lastSyncStatus = """{"status":"error","message":"${e.message?.replace("\"", "'")}"}"""
                    val result = JSONObject().apply {
                        put("success", false)
                        put("error", e.message ?: "Unknown error")
                    }
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript(
                            "try{if(window['_hcCallback_$callbackId']){window['_hcCallback_$callbackId']($result);}}catch(e){}",
                            null
                        )
                    }
                }
            }
        }

        @JavascriptInterface
        fun getHealthSyncStatus(): String {
            val syncPrefs = HealthSyncPrefs(this@HeimdallWebViewActivity)
            val ts = syncPrefs.lastSyncTimestamp
            val lastSyncStr = if (ts > 0) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(ts))
            } else {
                ""
            }
            return JSONObject().apply {
                put("enabled", syncPrefs.enabled)
                put("apiKey", syncPrefs.apiKey.isNotBlank())
                put("serverUrl", syncPrefs.serverUrl)
                put("interval_minutes", syncPrefs.syncIntervalMinutes)
                put("last_sync", lastSyncStr)
                put("lastSyncTimestamp", ts)
                put("lastFullResyncTimestamp", syncPrefs.lastFullResyncTimestamp)
                put("lastSyncStatus", syncPrefs.lastSyncStatus)
            }.toString()
        }

        @JavascriptInterface
        fun setHealthSyncInterval(minutes: Int) {
            val syncPrefs = HealthSyncPrefs(this@HeimdallWebViewActivity)
            syncPrefs.syncIntervalMinutes = minutes
            if (syncPrefs.enabled && syncPrefs.apiKey.isNotBlank()) {
                HealthSyncWorker.cancel(this@HeimdallWebViewActivity)
                HealthSyncWorker.schedule(this@HeimdallWebViewActivity, minutes)
            }
        }

        @JavascriptInterface
        fun configureHealthSync(apiKey: String, serverUrl: String) {
            val syncPrefs = HealthSyncPrefs(this@HeimdallWebViewActivity)
            syncPrefs.apiKey = apiKey
            syncPrefs.serverUrl = serverUrl
            syncPrefs.enabled = true
            HealthSyncWorker.schedule(this@HeimdallWebViewActivity, syncPrefs.syncIntervalMinutes)
            Log.d("HeimdallWebView", "Health sync configured: server=$serverUrl, interval=${syncPrefs.syncIntervalMinutes}min")
        }

        @JavascriptInterface
        fun showAndroidNotification(title: String, message: String, channel: String, notifId: Int) {
            Log.d("HeimdallWebView", "showAndroidNotification: title=$title channel=$channel id=$notifId")

            // Validate channel — fall back to "health" for unknown channels
            val validChannels = setOf("finance", "health", "package")
            val channelId = if (channel in validChannels) channel else "health"

            // Intent to bring app to foreground when notification is tapped
            val intent = Intent(this@HeimdallWebViewActivity, HeimdallWebViewActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a running instance at the top of the task
                // instead of starting another one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            val pendingIntent = android.app.PendingIntent.getActivity(
                this@HeimdallWebViewActivity, notifId, intent,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
            )

            val notification = androidx.core.app.NotificationCompat.Builder(this@HeimdallWebViewActivity, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(androidx.core.app.NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
            val nm = getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager
            // On API 33 and later nothing is shown unless the app holds the POST_NOTIFICATIONS
            // permission.
            nm.notify(notifId, notification)
        }
    }
}
