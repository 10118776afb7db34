/*
 * Keeps an ongoing notification while the phone reports an active workout. sync starts the
 * service in the foreground for an active snapshot and stops it, removing the notification, for
 * any other. The notification is in the snapshot's language, shows the latest heart rate when the
 * tracker has one, and a tap opens MainActivity.
 */
package app.evnolin.fitlog.wear

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.evnolin.fitlog.R
import app.evnolin.fitlog.wear.shared.WearWorkoutSnapshot

class WorkoutOngoingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val strings = FitlogWearStrings.forLanguage(intent?.getStringExtra(EXTRA_LANGUAGE) ?: "fi")
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, strings.workoutActive, NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val heartRate = WearExerciseTracker.metrics.value.currentHeartRateBpm
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_workout_ongoing)
            .setContentTitle(strings.appName)
            .setContentText(if (heartRate != null) "${strings.workoutActive} · $heartRate bpm" else strings.workoutActive)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    companion object {
        const val NOTIFICATION_ID = 4101
        private const val CHANNEL_ID = "fitlog_workout"
        private const val EXTRA_LANGUAGE = "language"

        fun sync(context: Context, snapshot: WearWorkoutSnapshot) {
            val intent = Intent(context, WorkoutOngoingService::class.java)
            if (snapshot.hasActiveWorkout) {
                ContextCompat.startForegroundService(context, intent.putExtra(EXTRA_LANGUAGE, snapshot.language))
            } else {
                context.stopService(intent)
            }
        }
    }
}
