package viewmodel;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import java.io.IOException;

import app.alerts.ui.DateFormatter;
import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.model.PushTestRequest;
import ch.admin.babs.alertswiss.model.PushTestResponse;
import ch.admin.babs.alertswiss.model.PushTestResultRequest;
import ch.admin.babs.alertswiss.model.PushTestResultRequest.TestResult;
import ch.admin.babs.alertswiss.push.PushService;
import ch.admin.babs.alertswiss.shared.cap.CapUpdateResultType;
import ch.admin.babs.alertswiss.shared.cap.PushTestResult;
import http.RemoteRequest;
import loader.CallbackTaskBuilder;
import network.HttpClientFactory;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * View model of the push-test screen: asks the server for a test push with the registered push
 * token, then counts down while waiting for that push. The push reaches it through
 * notifications.NotificationDispatcher.shouldNotify; without it the try ends as ERROR_PUSH.
 */
public class NotificationDispatcher extends AndroidViewModel {
    public enum RequestState { NONE, LOADING, SUCCESS, ERROR }

    public enum WaitingState { NONE, WAITING }

    public enum LastTryState { NONE, RUNNING, SUCCESS, ERROR_REQUEST, ERROR_PUSH }

    public static final String PUSH_TEST_URL = "https://ws.service.example/v1/pushtest";
    public static final String PUSH_TEST_RESULT_URL = "https://ws.service.example/v1/pushtest/result";
    static final int TIMEOUT_SECONDS = 30;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** The view model whose test push is still awaited; touched on the main thread only. */
    private static NotificationDispatcher waiting;

    private final MutableLiveData<RequestState> requestState = new MutableLiveData<>(RequestState.NONE);
    private final MutableLiveData<Integer> countdown = new MutableLiveData<>();
    private final MutableLiveData<WaitingState> waitingState = new MutableLiveData<>(WaitingState.NONE);
    private final MutableLiveData<String> message = new MutableLiveData<>();
    private final MutableLiveData<Pair<LastTryState, String>> lastTry =
            new MutableLiveData<>(new Pair<>(LastTryState.NONE, null));
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private String pushTestId;
    private int secondsLeft;

    public NotificationDispatcher(@NonNull Application application) {
        super(application);
    }

    public LiveData<RequestState> getRequestState() {
        return requestState;
    }

    public LiveData<Integer> getCountdown() {
        return countdown;
    }

    public LiveData<WaitingState> getWaitingState() {
        return waitingState;
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<Pair<LastTryState, String>> getLastTry() {
        return lastTry;
    }

    public void sendTestPush() {
        stopWaiting();
        String token = PushService.Companion.getGcmToken(getApplication());
        lastTry.setValue(new Pair<>(LastTryState.RUNNING, null));
        requestState.setValue(RequestState.LOADING);
        new CallbackTaskBuilder<PushTestResponse>()
                .onSuccess((response, loader) -> onRequestSent(response))
                .onError(this::onRequestFailed)
                .execute(() -> requestTestPush(token));
    }

    private static PushTestResponse requestTestPush(String token) throws IOException {
        if (token == null) {
            throw new IOException("no push token registered");
        }
        String body = post(PUSH_TEST_URL, new PushTestRequest(token));
        PushTestResponse response = new Gson().fromJson(body, PushTestResponse.class);
        return response != null ? response : new PushTestResponse();
    }

    /**
     * POSTs body as JSON to url (through the server setting) and returns the answer's text; a
     * non-2xx answer is an IOException.
     */
    public static String post(String url, Object body) throws IOException {
        Request request = new Request.Builder()
                .url(new RemoteRequest(url).getUrl())
                .post(RequestBody.create(new Gson().toJson(body), JSON))
                .build();
        try (Response response = HttpClientFactory.INSTANCE.getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            ResponseBody responseBody = response.body();
            return responseBody != null ? responseBody.string() : "";
        }
    }

    private void onRequestSent(PushTestResponse response) {
        requestState.setValue(RequestState.SUCCESS);
        pushTestId = response.getPushTestId();
        waiting = this;
        waitingState.setValue(WaitingState.WAITING);
        secondsLeft = TIMEOUT_SECONDS;
        countdown.setValue(secondsLeft);
        handler.postDelayed(tick, 1000);
    }

    private void onRequestFailed(Exception e) {
        requestState.setValue(RequestState.ERROR);
        lastTry.setValue(new Pair<>(LastTryState.ERROR_REQUEST, now()));
        message.setValue(getApplication().getString(R.string.push_test_error_request));
    }

    private void tick() {
        secondsLeft--;
        if (secondsLeft > 0) {
            countdown.setValue(secondsLeft);
            handler.postDelayed(tick, 1000);
            return;
        }
        // No push within the time: the server learns of the timeout.
        String id = pushTestId;
        stopWaiting();
        lastTry.setValue(new Pair<>(LastTryState.ERROR_PUSH, now()));
        message.setValue(getApplication().getString(R.string.push_test_error_push));
        reportResult(id, TestResult.TIMEOUT);
    }

    /**
     * A test push arrived (any thread). The waiting view model ends its try: SUCCESS for a verified
     * push with its id (or any id when the server gave none), ERROR_PUSH for one that failed
     * verification, which the server learns for the awaited test (SIGNATURE_ERROR for a bad
     * signature; such a push yields no id of its own).
     */
    public static void onTestPushReceived(PushTestResult result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NotificationDispatcher dispatcher = waiting;
            if (dispatcher == null) {
                return;
            }
            String id = result.getPushTest() != null ? result.getPushTest().getPushTestId() : null;
            if (result.getResult() == CapUpdateResultType.OKAY) {
                if (dispatcher.pushTestId != null && !dispatcher.pushTestId.equals(id)) {
                    return;
                }
                dispatcher.stopWaiting();
                dispatcher.lastTry.setValue(new Pair<>(LastTryState.SUCCESS, now()));
                dispatcher.countdown.setValue(0);
            } else {
                reportResult(dispatcher.pushTestId, result.getResult() == CapUpdateResultType.VERIFY_ERROR ? TestResult.SIGNATURE_ERROR : TestResult.ERROR);
                dispatcher.stopWaiting();
                dispatcher.lastTry.setValue(new Pair<>(LastTryState.ERROR_PUSH, now()));
                dispatcher.message.setValue(dispatcher.getApplication().getString(R.string.push_test_error_push));
            }
        });
    }

    /**
     * Sends the outcome of a test push to the server in the background; failures are only logged.
     */
    public static void reportResult(String pushTestId, TestResult result) {
        new CallbackTaskBuilder<String>()
                .execute(() -> post(PUSH_TEST_RESULT_URL, new PushTestResultRequest(result, pushTestId)));
    }

    private void stopWaiting() {
        handler.removeCallbacks(tick);
        if (waiting == this) {
            waiting = null;
        }
        waitingState.setValue(WaitingState.NONE);
    }

    private static String now() {
        return DateFormatter.formatDateTime(System.currentTimeMillis());
    }

    @Override
    protected void onCleared() {
        handler.removeCallbacks(tick);
        if (waiting == this) {
            waiting = null;
        }
    }
}
