// Stand-in for Health Connect, a device service that Robolectric does not have (there getSdkStatus
// says unavailable and getOrCreate throws): a Robolectric shadow of HealthConnectClient.Companion
// that reports the SDK available and hands out one FakeHealthConnectClient of the served package
// androidx.health.connect:connect-testing. src/test/resources/robolectric.properties switches it on
// for every Robolectric run. It only hands the fake on; a run inserts records into the fake and
// gives its aggregate overrides their answers.
package fr.quadavel.heimdall.app.stubs

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.testing.FakeHealthConnectClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion")
class ShadowHealthConnectClient {

    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectClient.SDK_AVAILABLE

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient = client

    companion object {
        /** The one client that getOrCreate hands out */
        @JvmStatic
        var client = FakeHealthConnectClient()
    }
}
