/*
 * Runs repeated status refreshes and pushes their outcome to one state listener and any number of
 * refresh listeners. refresh starts a StatusMessageLoader, and alongside it a metadata load whose
 * result goes to the data manager's update check. When a load succeeds, the message, time and
 * error are stored and listeners are notified. The next refresh is then posted to the Handler
 * after the CapManager's automatic delay. Nothing is scheduled until start creates the Handler on
 * the calling thread's Looper. A state listener set later is brought up to date from the stored
 * fields.
 */
package alerts;

import android.content.Context;

import ch.admin.babs.alertswiss.model.StatusMessage;
import ch.admin.babs.alertswiss.shared.data.BaseData;

import app.data.CapManagerProvider;
import app.data.DataManagerProvider;

import http.RemoteRequest;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import loader.CallbackTaskBuilder;
import loader.LoadListener;

public final class StatusMessageManager {
    private final Context context;
    /**
     * Cleared when a refresh starts and after a completed load whose loader is no longer loading;
     * set by failures.
     */
    private Exception lastError;
    /**
     * Time in milliseconds of the last completed load; 0 means none yet, which addRefreshListener
     * and onLoadFailed check.
     */
    private long lastUpdated;
    private boolean loading;
    private StateListener stateListener;
    private StatusMessage statusMessage;
    private final ArrayList<RefreshListener> refreshListeners = new ArrayList<>();
    /**
     * Stays null until start, so refresh scheduling and postRefresh do nothing before then.
     */
    private android.os.Handler handler = null;
    /**
     * Kept as one instance so removeCallbacks can cancel the pending scheduled refresh.
     */
    private final Runnable refreshRunnable = this::refresh;

    private static final BaseData onBaseDataLoaded(StatusMessageManager statusMessageManager, BaseData baseData, LoadListener listener) {
        // Null data skips the update check and is passed on unchanged.
        if (baseData != null) {
            DataManagerProvider.getDataManager(statusMessageManager.context).checkForUpdates(baseData);
        }
        return baseData;
    }

    private static final void onLoadComplete(StatusMessageManager statusMessageManager, StatusMessage statusMessage, LoadListener listener) {
        Intrinsics.checkNotNullParameter(statusMessage, "result");
        Intrinsics.checkNotNullParameter(listener, "loader");
        statusMessageManager.loading = false;
        StatusMessageLoader statusMessageLoader = (StatusMessageLoader) listener;
        // If the overview loader still reports loading, this load counts as stale. The cache
        // timestamp and a new IOException are stored, and onError gets hasPreviousData true.
        if (!statusMessageLoader.isLoading()) {
            statusMessageManager.lastUpdated = System.currentTimeMillis();
            if (statusMessageManager.stateListener != null) {
                // DONE is reported only for a null message, and onStatusMessage then follows in
                // either case.
                if (statusMessage.getMessage() == null) {
                    StateListener stateListener = statusMessageManager.stateListener;
                    if (stateListener != null) {
                        stateListener.onStateChanged(LoadState.DONE, statusMessageManager.lastUpdated);
                    }
                }
                StateListener stateListener = statusMessageManager.stateListener;
                if (stateListener != null) {
                    stateListener.onStatusMessage(statusMessage);
                }
            }
            statusMessageManager.lastError = null;
        } else {
            statusMessageManager.lastUpdated = statusMessageLoader.getCacheTimestamp();
            statusMessageManager.lastError = new IOException();
            StateListener stateListener = statusMessageManager.stateListener;
            if (stateListener != null) {
                stateListener.onError(statusMessageManager.lastError, true, statusMessageManager.lastUpdated);
            }
        }
        statusMessageManager.statusMessage = statusMessage;
        // The delay is multiplied by 1000 for postDelayed, which takes milliseconds, so 300
        // becomes 300,000 ms.
        long nextRefreshDelay = CapManagerProvider.getCapManager(statusMessageManager.context).nextAutomaticRefreshDuration() * 1000;
        // Refresh listeners are notified on both branches above.
        for (RefreshListener refreshListener : statusMessageManager.refreshListeners) {
            refreshListener.onRefresh();
        }
        android.os.Handler handler = statusMessageManager.handler;
        if (handler != null) {
            // Only this success path schedules the next refresh; after onLoadFailed, none is
            // posted until refresh is called again.
            handler.postDelayed(statusMessageManager.refreshRunnable, nextRefreshDelay);
        }
    }

    private static final void onLoadFailed(StatusMessageManager statusMessageManager, Exception exc) {
        Intrinsics.checkNotNullParameter(exc, "exception");
        exc.printStackTrace();
        statusMessageManager.lastError = exc;
        statusMessageManager.loading = false;
        StateListener stateListener = statusMessageManager.stateListener;
        if (stateListener != null) {
            long lastUpdated = statusMessageManager.lastUpdated;
            // hasPreviousData is true once any load has completed, i.e. lastUpdated is not 0.
            stateListener.onError(exc, lastUpdated != 0, lastUpdated);
        }
    }

    public StatusMessageManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final void addRefreshListener(RefreshListener refreshListener) {
        Intrinsics.checkNotNullParameter(refreshListener, "listener");
        this.refreshListeners.add(refreshListener);
        // Before any load has completed, adding a listener starts a refresh if start has run.
        // Otherwise the listener is told at once so it can read existing data.
        if (this.lastUpdated == 0) {
            if (this.handler != null) {
                refresh();
            }
        } else {
            refreshListener.onRefresh();
        }
    }

    public final void refresh() {
        android.os.Handler handler = this.handler;
        if (handler != null) {
            // Cancels a pending scheduled refresh so this one is not followed by a duplicate.
            handler.removeCallbacks(this.refreshRunnable);
        }
        this.loading = true;
        this.lastError = null;
        StateListener stateListener = this.stateListener;
        if (stateListener != null) {
            stateListener.onStateChanged(LoadState.LOADING, this.lastUpdated);
        }
        new CallbackTaskBuilder<>().onSuccess((message, loader) -> onLoadComplete(this, (StatusMessage) message, loader))
                .onError(exception -> onLoadFailed(this, exception))
                .execute(new StatusMessageLoader(this.context));
        // The metadata load runs as a separate task whose outcome does not affect the status
        // state.
        new CallbackTaskBuilder<>().process((data, loader) -> onBaseDataLoaded(this, (BaseData) data, loader))
                .execute(new RemoteObjectLoader<>(this.context, new RemoteRequest("https://static.service.example/v1/metadata/metadata_overview.xml"), BaseData.class));
    }

    public final long getLastUpdated() {
        return this.lastUpdated;
    }

    public final void start() {
        this.handler = new android.os.Handler();
        // With no listeners yet, the first addRefreshListener starts the first refresh.
        if (this.refreshListeners.size() > 0) {
            refresh();
        }
    }

    public final void cancelScheduledRefresh() {
        android.os.Handler handler = this.handler;
        if (handler != null) {
            handler.removeCallbacks(this.refreshRunnable);
        }
    }

    public final void postRefresh() {
        android.os.Handler handler = this.handler;
        if (handler != null) {
            // Posting runs refresh later on the Handler's thread instead of the caller's.
            handler.post(this::refresh);
        }
    }

    public final void removeRefreshListener(RefreshListener refreshListener) {
        Intrinsics.checkNotNullParameter(refreshListener, "listener");
        this.refreshListeners.remove(refreshListener);
    }

    /**
     * Clears the state listener if it is still the given one.
     */
    public final void removeStateListener(StateListener stateListener) {
        // Comparing by identity leaves in place a listener that replaced the given one.
        if (this.stateListener == stateListener) {
            this.stateListener = null;
        }
    }

    public final void setStateListener(StateListener stateListener) {
        Intrinsics.checkNotNullParameter(stateListener, "stateListener");
        this.stateListener = stateListener;
        // Replays current state in priority order: loading, then error, then a stored message,
        // else NOT_LOADING.
        if (this.loading) {
            stateListener.onStateChanged(LoadState.LOADING, this.lastUpdated);
        } else if (this.lastError != null) {
            stateListener.onStateChanged(LoadState.ERROR, this.lastUpdated);
        } else {
            StatusMessage statusMessage = this.statusMessage;
            if ((statusMessage != null ? statusMessage.getMessage() : null) != null) {
                stateListener.onStatusMessage(this.statusMessage);
            } else {
                stateListener.onStateChanged(LoadState.NOT_LOADING, this.lastUpdated);
            }
        }
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface StateListener {
        void onError(Exception exception, boolean hasPreviousData, long lastUpdated);

        void onStateChanged(LoadState loadState, long lastUpdated);

        void onStatusMessage(StatusMessage statusMessage);
    }
}
