package fr.quadavel.heimdall.app

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app the way Android does, with Robolectric as the host: the manifest's content
 * providers first, then the launcher activity through create, start and resume.
 * Run it with the README's start command; a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Suppress("UNCHECKED_CAST")
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        for (provider in pm.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()) {
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>)
                .create(provider.authority)
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = pm.resolveActivity(intent, 0)!!.activityInfo
        intent.setClassName(app.packageName, launcher.name)
        val activity = Robolectric.buildActivity(Class.forName(launcher.name) as Class<Activity>, intent).setup().get()

        val webView = activity.findViewById<WebView>(R.id.webview)
        println("Launched ${launcher.name}")
        println("WebView loaded ${shadowOf(webView).lastLoadedUrl}")
        for ((name, id) in listOf("webview" to R.id.webview, "lock_overlay" to R.id.lock_overlay,
                "lock_unlock_btn" to R.id.lock_unlock_btn)) {
            println("$name: ${if (activity.findViewById<View>(id).isShown) "shown" else "hidden"}")
        }
    }
}
