package app.meetingpoint;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import ch.admin.babs.alertswiss.model.Notfalltreffpunkt;

import app.state.MeldungDetailState;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class NotfalltreffpunktDetailViewModel extends AndroidViewModel {
    /**
     * The state starts as MeldungDetailState.Empty, so the screen shows only the title until
     * showNotfalltreffpunkt is called.
     */
    private final MutableStateFlow<MeldungDetailState<Notfalltreffpunkt>> mutableState = StateFlowKt.MutableStateFlow(MeldungDetailState.Empty.INSTANCE);
    private final StateFlow<MeldungDetailState<Notfalltreffpunkt>> state = FlowKt.asStateFlow(mutableState);


    /**
     * Constructor
     * @param application The application.
     */
    public NotfalltreffpunktDetailViewModel(Application application) {
        super(application);
    }

    /**
     * Gets the state.
     * @return The state.
     */
    public final StateFlow<MeldungDetailState<Notfalltreffpunkt>> getState() {
        return state;
    }

    /**
     * Shows a Notfalltreffpunkt.
     * @param notfalltreffpunkt The Notfalltreffpunkt to be shown.
     */
    public final void showNotfalltreffpunkt(Notfalltreffpunkt notfalltreffpunkt) {
        Intrinsics.checkNotNullParameter(notfalltreffpunkt, "notfalltreffpunkt");
        // Each call replaces the whole state. Collectors see only the latest meeting point.
        mutableState.setValue(new MeldungDetailState.Success<>(notfalltreffpunkt));
    }

    public final void reset() {
        // Back to Empty, which makes the screen fall back to the title with the passed location
        // name.
        mutableState.setValue(MeldungDetailState.Empty.INSTANCE);
    }
}
