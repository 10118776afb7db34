/*
 * Sets up the shared wear state, requests any missing runtime permissions and hosts the Compose
 * UI. When the permission dialog closes and on every resume, the current repository snapshot goes
 * to the ongoing-workout service and then the exercise tracker. Resume also launches a coroutine
 * that loads from the data layer and asks for a sync.
 */
package app.evnolin.fitlog.wear

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. The callback ignores which permissions were granted and just re-syncs.
     */
    private val permissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val snapshot = WearStateRepository.snapshot.value
            WorkoutOngoingService.sync(applicationContext, snapshot)
            WearExerciseTracker.syncWithWorkout(applicationContext, snapshot)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the permission request, whose callback reads the repository snapshot.
        WearStateRepository.init(applicationContext)
        ensureRuntimePermissions()

        setContent {
            FitlogWearApp(
                onRequestPermissions = { ensureRuntimePermissions() },
            )
        }
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            WearStateRepository.loadFromDataLayer(applicationContext)
            WearStateRepository.requestSync(applicationContext)
        }
        // Read right away, so it may not yet hold what the coroutine above loads.
        val snapshot = WearStateRepository.snapshot.value
        WorkoutOngoingService.sync(applicationContext, snapshot)
        WearExerciseTracker.syncWithWorkout(applicationContext, snapshot)
    }

    private fun ensureRuntimePermissions() {
        val required = mutableListOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            required += Manifest.permission.POST_NOTIFICATIONS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            required += Manifest.permission.BODY_SENSORS
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            required += Manifest.permission.ACTIVITY_RECOGNITION
        }
        if (required.isNotEmpty()) {
            permissionsLauncher.launch(required.toTypedArray())
        }
    }
}
