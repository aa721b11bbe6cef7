/*
 * Fetches emergency meeting point XML as plain text and publishes the outcome to a state flow.
 * loadNotfalltreffpunkte builds a request, wraps it in a StringXmlRequest and runs it through a
 * callback task. The success or error callback then writes a Result into mutableResult, which
 * getResult exposes.
 */
package app.meetingpoint;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import alerts.RemoteObjectLoader;
import http.RemoteRequest;
import loader.CallbackTaskBuilder;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class NotfalltreffpunkteXmlViewModel extends AndroidViewModel {
    /**
     * Starts as null, meaning no load has finished yet, so observers must handle null before
     * reading a Result.
     */
    private final MutableStateFlow<Result<String>> mutableResult = StateFlowKt.MutableStateFlow(null);
    private final MutableStateFlow<Result<String>> result = mutableResult;

    /**
     * Constructor
     * @param application The application.
     */
    public NotfalltreffpunkteXmlViewModel(Application application) {
        super(application);
    }


    /**
     * Success callback: wraps the XML text in a successful Result and replaces whatever the flow
     * held before.
     */
    private static final void onXmlLoaded(NotfalltreffpunkteXmlViewModel viewModel, String xml, RemoteObjectLoader loader) {
        viewModel.mutableResult.setValue(Results.success(xml));
    }

    private static final void onXmlLoadFailed(NotfalltreffpunkteXmlViewModel viewModel, Exception exception) {
        // Throws if the callback delivers a null exception, so a failure Result is never built
        // around null.
        Intrinsics.checkNotNull(exception);
        // The error path writes into the same flow, wrapping the exception as a failure, so a
        // later load's outcome overwrites an earlier one.
        viewModel.mutableResult.setValue(Results.failure(exception));
    }

    /**
     * Gets the result.
     * @return The result.
     */
    public final MutableStateFlow<Result<String>> getResult() {
        return result;
    }

    /**
     * Loads the Notfalltreffpunkte XML.
     */
    public final void loadNotfalltreffpunkte() {
        RemoteRequest request = new RemoteRequest("https://app-prod-static.example/v1/notfalltreffpunkte.xml");
        Application application = getApplication();
        StringXmlRequest stringXmlRequest = new StringXmlRequest(request, application, String.class);
        // Runs without a progress indicator. Each call starts a new request, and whichever request
        // finishes last decides the flow's value.
        new CallbackTaskBuilder<String>().onSuccess((xml, loader) -> onXmlLoaded(this, xml, (RemoteObjectLoader) loader)).onError(exception -> onXmlLoadFailed(this, exception)).setShowProgress(false).execute(stringXmlRequest);
    }

    /**
     * Loader whose parse step returns the response body unchanged, so the task hands the raw XML
     * string to onSuccess.
     */
    public static final class StringXmlRequest extends RemoteObjectLoader<String> {
        StringXmlRequest(RemoteRequest remoteRequest, Application application, Class<String> resultClass) {
            super(application, remoteRequest, resultClass);
        }

        // The raw response body is already the result.
        @Override
        protected String parseResponse(String response) {
            return response;
        }
    }
}
