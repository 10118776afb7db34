/*
 * STAND-IN for the Health Connect system service, which Robolectric's Android lacks. A Robolectric
 * shadow of HealthConnectClient's static entry points (turned on for every run in
 * robolectric.properties) hands out connect-testing's FakeHealthConnectClient. Whether Health
 * Connect is available, whether the history feature is, and which permissions are granted are the
 * host's state, one per application (so per test), which a run sets through HealthConnectHost.
 */
package app.evnolin.fitlog.host

import android.app.Application
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import java.util.WeakHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "androidx.health.connect.client.HealthConnectClient\$Companion", isInAndroidSdk = false)
class ShadowHealthConnectClient {
    @Implementation
    fun getSdkStatus(context: Context, providerPackageName: String): Int = HealthConnectHost.current().sdkStatus

    @Implementation
    fun getOrCreate(context: Context, providerPackageName: String): HealthConnectClient =
        HealthConnectHost.current().client
}

object HealthConnectHost {
    class State {
        @Volatile
        var sdkStatus = HealthConnectClient.SDK_AVAILABLE

        @Volatile
        var historyAvailable = true
        val permissions = FakePermissionController(grantAll = false)
        val fake = FakeHealthConnectClient(permissionController = permissions)
        val client: HealthConnectClient = object : HealthConnectClient by fake {
            override val features = object : HealthConnectFeatures {
                override fun getFeatureStatus(feature: Int) =
                    if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY && historyAvailable) {
                        HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
                    } else {
                        HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
                    }
            }
        }
    }

    private val states = WeakHashMap<Application, State>()

    fun current(): State = synchronized(states) { states.getOrPut(RuntimeEnvironment.getApplication()) { State() } }
}
