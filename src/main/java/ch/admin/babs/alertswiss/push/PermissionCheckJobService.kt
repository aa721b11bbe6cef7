/*
 * Checks, for users who enabled GPS push, whether background location permission is still granted,
 * and posts a notification once it has been missing for longer than a grace period. scheduleJob
 * registers one persisted periodic job, and each run calls checkPermissionState synchronously from
 * onStartJob. Runs share one timestamp in private shared preferences: -1 means no error, and any
 * other value is when the missing permission was first seen. Posting and cancelling use the same
 * notification id, so granting the permission later removes the notification.
 */
package ch.admin.babs.alertswiss.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import app.data.UserDatabaseProvider
import ch.admin.babs.alertswiss.MainActivity
import androidx.core.content.ContextCompat
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import app.alerts.ui.LocationPermissions

class PermissionCheckJobService : JobService() {

    /**
     * Example: a run at time T finds no permission and stores T; a run at T+3 min does nothing; a
     * run at T+6 min is past the 5-minute delay and posts the notification, and every later run
     * without permission posts it again. When permission returns, the timestamp is reset to -1 and
     * the notification is cancelled. Users without wantsGpsPush leave the stored timestamp
     * untouched.
     */
    private fun checkPermissionState() {
        val userDb = UserDatabaseProvider.getUserDatabase(this)
        if (!userDb.userSettings().wantsGpsPush) {
            return
        }

        val hasPermission = LocationPermissions.hasBackgroundLocation(this)
        val sp = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        // -1 is returned when the key was never written.
        val errorSince = sp.getLong(KEY_HAS_ERROR_SINCE, -1)
        if (hasPermission) {
            if (errorSince != -1L) {
                sp.edit {
                    putLong(KEY_HAS_ERROR_SINCE, -1)
                }
                dismissNotification()
                Log.d(TAG, "dismissed notification")
            }
        } else {
            if (errorSince == -1L) {
                sp.edit {
                    putLong(KEY_HAS_ERROR_SINCE, System.currentTimeMillis())
                }
                Log.d(TAG, "set error time")
            } else {
                if (errorSince < System.currentTimeMillis() - WARNING_DELAY_MS) {
                    showNotification()
                    Log.d(TAG, "showed notification")
                }
            }
        }
    }

    private fun dismissNotification() {
        val nm = ContextCompat.getSystemService(this, NotificationManager::class.java)
        if (nm == null) {
            Log.d(TAG, "NotificationManager is null")
        }
        nm?.cancel(284358198)
    }

    private fun showNotification() {
        val nm = ContextCompat.getSystemService(this, NotificationManager::class.java)
        if (nm == null) {
            Log.d(TAG, "NotificationManager is null")
        }

        PushMessageHandler.createChannels(this)
        val activityIntent = Intent(this, MainActivity::class.java).apply {
            putExtra("ch.admin.babs.alertswiss.MainActivity.EXTRA_PERMISSIONS_ID", true)
        }
        // Request code 1 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and replaces its
        // extras; FLAG_IMMUTABLE keeps the receiving side from changing the intent.
        val pendingIntent = PendingIntent.getActivity(this, 1, activityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // If nm is null, nothing is posted, but the forced push registration below still runs.
        nm?.notify(284358198, PushMessageHandler.createGpsErrorNotification(this, pendingIntent).build())

        // register push again
        PushService.registerWithServer(this, true)
    }

    /**
     * JobService callbacks run on the main thread; returning false tells the scheduler the work is
     * finished, so jobFinished is never called.
     */
    override fun onStartJob(params: JobParameters?): Boolean {
        Log.d(TAG, "onStartJob")
        checkPermissionState()
        return false
    }

    /**
     * Returning false means an interrupted run is not rescheduled; the periodic schedule itself
     * stays.
     */
    override fun onStopJob(params: JobParameters?): Boolean {
        return false
    }

    companion object {
        private const val TAG = "PermissionCheckJobService"
        private const val SHARED_PREF = "permission_error_service"
        private const val KEY_HAS_ERROR_SINCE = "has_error_since"
        private const val JOB_ID = 43
        private val WARNING_DELAY_MS = 5.minutes.inWholeMilliseconds
        private val JOB_PERIOD_MS = 24.hours.inWholeMilliseconds
        private val JOB_PERIOD_FLEX_MS = 72.minutes.inWholeMilliseconds

        @JvmStatic
        fun scheduleJob(ctx: Context) {
            Log.i(TAG, "scheduled job repeating")
            val component = ComponentName(ctx, PermissionCheckJobService::class.java)
            val builder: JobInfo.Builder = JobInfo.Builder(JOB_ID, component)
                    .setPersisted(true)
                    .setPeriodic(JOB_PERIOD_MS, JOB_PERIOD_FLEX_MS)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val js = ctx.getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            js.schedule(builder.build())
        }
    }
}
