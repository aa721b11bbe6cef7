/*
 * Process-wide setup that runs in onCreate before any activity starts. It publishes the instance
 * through the companion and starts Sentry with identifiers stripped from events. It then sizes the
 * loader's disk cache, sets default request options, and initializes Tracker and AldaviaStore with
 * the application.
 */
package ch.admin.babs.alertswiss

import android.app.Application
import io.sentry.Breadcrumb
import io.sentry.Hint
import io.sentry.SentryEvent
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.protocol.App
import io.sentry.protocol.Device
import loader.LoaderConfig
import loader.RequestHandle
import app.aldavia.form.Tracker
import requestoptions.RequestOptions
import app.storage.AldaviaStore

class AlertswissApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before the other steps, so it is already set whenever they or later code read
        // it.
        instance = this
        SentryAndroid.init(this, ::configureSentry)

        LoaderConfig.setCacheDir(cacheDir)
        // 100 MiB, that is 100 × 1024 × 1024 = 104,857,600 bytes.
        LoaderConfig.setCacheSize(100L * 1024 * 1024)
        RequestHandle.setDefaultOptions(RequestOptions.defaults())

        Tracker.initialize(this)
        AldaviaStore.initialize(this)
    }

    companion object {
        lateinit var instance: AlertswissApplication
            private set

        private fun configureSentry(options: SentryAndroidOptions) {
            options.isEnableAutoSessionTracking = false
            options.isAttachStacktrace = false
            options.tracesSampleRate = 0.0
            options.environment = "prod"
            options.tracesSampleRate = 0.0

            // Every event passes through scrubEvent before sending; the breadcrumb callback
            // returns null, which makes Sentry discard every breadcrumb.
            options.setBeforeSend { event, hint -> scrubEvent(event, hint) }
            options.setBeforeBreadcrumb { breadcrumb, hint -> dropBreadcrumb(breadcrumb, hint) }
        }

        /**
         * Clears the user id, the app context's device-app hash and the device id, and sends the
         * rest of the event unchanged; safe calls skip any context that is absent.
         */
        private fun scrubEvent(event: SentryEvent, hint: Hint): SentryEvent {
            event.user?.id = null
            val app = event.contexts.get("app") as App?
            app?.deviceAppHash = null
            val device = event.contexts.get("device") as Device?
            device?.id = null
            return event
        }

        private fun dropBreadcrumb(breadcrumb: Breadcrumb, hint: Hint): Breadcrumb? {
            return null
        }
    }
}
