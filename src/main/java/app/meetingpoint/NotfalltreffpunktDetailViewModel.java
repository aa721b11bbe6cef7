package app.meetingpoint;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import ch.admin.babs.alertswiss.model.Notfalltreffpunkt;

import mc.h_2;
import mc.j0_2;
import mc.l0_2;
import mc.w_2;

import app.common.Resource;

import yb.o_2;

public final class NotfalltreffpunktDetailViewModel extends AndroidViewModel {
    /**
     * The state starts as Resource.Empty, so the screen shows only the title until
     * showNotfalltreffpunkt is called.
     */
    private final w_2<Resource<Notfalltreffpunkt>> mutableState = l0_2.a(Resource.Empty.INSTANCE);
    private final j0_2<Resource<Notfalltreffpunkt>> state = h_2.a(mutableState);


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
    public final j0_2<Resource<Notfalltreffpunkt>> getState() {
        return state;
    }

    /**
     * Shows a Notfalltreffpunkt.
     * @param notfalltreffpunkt The Notfalltreffpunkt to be shown.
     */
    public final void showNotfalltreffpunkt(Notfalltreffpunkt notfalltreffpunkt) {
        o_2.e(notfalltreffpunkt, "notfalltreffpunkt");
        // Each call replaces the whole state. Collectors see only the latest meeting point.
        mutableState.setValue(new Resource.Success<>(notfalltreffpunkt));
    }

    public final void reset() {
        // Back to Empty, which makes the screen fall back to the title with the passed location
        // name.
        mutableState.setValue(Resource.Empty.INSTANCE);
    }
}
