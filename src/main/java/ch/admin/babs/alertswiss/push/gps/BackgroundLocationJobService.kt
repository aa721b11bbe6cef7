/*
 * Periodically takes a background location fix and re-registers for push messages when the
 * device's quadrant has changed. onStartJob checks the user setting and permission, then starts
 * location updates. Each fix goes to processLocation, which stores the coordinates and calls
 * PushService.registerPush only for a new quadrant. The outcome returns through completeJob, which
 * shares releaseResources with onStopJob before reporting to the scheduler.
 */
package ch.admin.babs.alertswiss.push.gps

import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import ch.admin.babs.alertswiss.push.PushService
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import app.data.UserDatabaseProvider
import loader.LoadListener
import app.alerts.ui.EventLogger
import app.alerts.ui.LocationPermissions

class BackgroundLocationJobService : JobService() {

    private var jobParameters: JobParameters? = null
    private var locationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    private var registrationCanceller: LoadListener.CancelSignal? = null

    /**
     * Shared by job completion and onStopJob: removing the callback stops later fixes from
     * starting new registrations after the job has ended.
     */
    private fun releaseResources() {
        locationCallback?.also {
            locationClient?.removeLocationUpdates(it)
        }
        // cancel push service, in case we were in between
        registrationCanceller?.cancel()
    }

    @SuppressLint("MissingPermission")
    override fun onStartJob(params: JobParameters): Boolean {
        val userDatabase = UserDatabaseProvider.getUserDatabase(this)

        // Returning false tells the scheduler there is no work for this run, so no updates are
        // requested and no jobFinished call is needed.
        if (!userDatabase.userSettings().wantsGpsPush || !LocationPermissions.hasBackgroundLocation(this))
            return false

        jobParameters = params

        locationClient = LocationServices.getFusedLocationProviderClient(this)

        // Balanced accuracy, with updates about every 10 s (10000 ms) and accepted as often as
        // every 1 s; they keep arriving until releaseResources removes the callback.
        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(10000)
            .setFastestInterval(1000)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                val lastLocation = locationResult.lastLocation
                if (lastLocation != null) {
                    val context = this@BackgroundLocationJobService
                    // A fresh signal is made for each fix and also stored on the service, so a
                    // stop or completion cancels the registration currently in flight.
                    val registrationCanceller =
                        LoadListener.CancelSignal().also { context.registrationCanceller = it }

                    processLocation(
                        lastLocation, context, registrationCanceller
                    ) { success: Boolean -> completeJob(success) }
                }
            }

            private fun completeJob(success: Boolean) {
                releaseResources()
                // The second argument asks for a reschedule, so a failed registration (success
                // false) makes the scheduler retry this run.
                jobFinished(jobParameters, !success)
            }
        }

        locationClient!!.requestLocationUpdates(locationRequest, locationCallback!!, Looper.myLooper())

        // True means the work goes on asynchronously, and the job stays active until completeJob
        // calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        releaseResources()
        return true
    }

    companion object {

        @JvmStatic
        fun scheduleJob(context: Context) {
            Log.i("BackgroundLocationJobS~", "scheduled job repeating")
            val serviceComp = ComponentName(context, BackgroundLocationJobService::class.java)
            // Repeats every 15 minutes (1000 × 60 × 15 = 900000 ms) and only while some network is
            // available; scheduling again under the same job id replaces the earlier entry.
            val builder = JobInfo.Builder(42, serviceComp)
                .setPeriodic(1000L * 60 * 15)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            scheduler.schedule(builder.build())
        }

        /**
         * A fix is used when its accuracy radius is at most 500 m, or at any accuracy when fine
         * permission is missing; an 800 m fix with fine permission does nothing, and the job waits
         * for the next update.
         */
        @JvmStatic
        fun processLocation(
            location: Location,
            context: Context,
            registrationCanceller: LoadListener.CancelSignal,
            jobCompletionCallback: (Boolean) -> Unit
        ) {
            // inaccurate fixes are skipped while precise location is available
            if (location.accuracy <= 500 || !LocationPermissions.hasFineLocationPermission(context)) {
                Log.i("BackgroundLocationJobS~", "$location")
                EventLogger.logEvent("BackgroundLocationJobS~", "$location")
                val savedLocation = Pair(location.latitude.toFloat(), location.longitude.toFloat())
                GpsLocationStore.saveLocation(context, savedLocation)

                val quadrantId = UserDatabaseProvider.getUserDatabase(context).quadrantId(
                    location.latitude, location.longitude
                )
                val savedQuadrant = getSavedQuadrant(context)
                // Registration runs only when the quadrant changed; on a first run there is no
                // saved quadrant, so any non-null id differs and triggers registration.
                if (quadrantId != savedQuadrant) {
                    PushService.registerPush(
                        context, true, registrationCanceller
                    ) { success: Boolean ->
                        onRegistrationResult(
                            success, context, quadrantId, jobCompletionCallback
                        )
                    }
                } else {
                    Log.i("BackgroundLocationJobS~", "quadrant did not change")
                    jobCompletionCallback(true)
                }
            }
        }

        private fun getSavedQuadrant(context: Context): String? {
            return context.getSharedPreferences("gpswarning", Context.MODE_PRIVATE).getString("saved_quadrant", null)
        }

        private fun onRegistrationResult(
            success: Boolean,
            context: Context,
            quadrantId: String?,
            jobCompletionCallback: (Boolean) -> Unit
        ) {
            Log.i("BackgroundLocationJobS~", "registered with success $success")
            // The quadrant is saved only after a successful registration, so a failure keeps the
            // old value and the next run tries again.
            if (success) {
                saveQuadrant(context, quadrantId)
            }
            jobCompletionCallback(success)
        }

        private fun saveQuadrant(context: Context, quadrantId: String?) {
            context.getSharedPreferences("gpswarning", Context.MODE_PRIVATE).edit().putString("saved_quadrant", quadrantId)
                .apply()
        }
    }
}
