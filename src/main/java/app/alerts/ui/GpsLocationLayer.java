/*
 * Shows the device position on the map view as a GPS layer fed by LocationTracker. The constructor
 * builds the layer style and inserts the layer at the GPS index, so the map interface must already
 * exist. bindLifecycle ties updates to a lifecycle: on start, a task posted to the map view
 * decides whether the point must be hidden and then registers with LocationTracker; on stop,
 * another posted task unregisters. The location and availability callbacks then move the point,
 * show or hide the layer and switch point drawing on or off.
 */
package app.alerts.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import ch.admin.babs.alertswiss.R;
import ch.admin.babs.alertswiss.shared.map.MapLayerIndices;
import ch.admin.babs.alertswiss.view.map.AlertswissMapView;

import io.openmobilemaps.gps.shared.gps.GpsLayerInterface;
import io.openmobilemaps.gps.shared.gps.GpsStyleInfoInterface;
import io.openmobilemaps.mapscore.graphics.BitmapTextureHolder;
import io.openmobilemaps.mapscore.shared.graphics.common.Color;
import io.openmobilemaps.mapscore.shared.map.coordinates.Coord;
import io.openmobilemaps.mapscore.shared.map.coordinates.CoordinateSystemIdentifiers;

import kotlin.jvm.internal.Intrinsics;

public final class GpsLocationLayer implements LocationTracker.LocationListenerCallback {
    private final AlertswissMapView mapView;
    private final GpsLayerInterface gpsLayer;
    private boolean hidePoint;

    public GpsLocationLayer(final AlertswissMapView map) {
        Intrinsics.checkNotNullParameter(map, "map");
        this.mapView = map;

        Drawable pointDrawable = ContextCompat.getDrawable(map.getContext(), R.drawable.ic_gps_point);
        // A missing drawable leaves the point texture null instead of failing construction.
        BitmapTextureHolder pointTexture = pointDrawable != null
                ? new BitmapTextureHolder(pointDrawable) : null;
        // A new ARGB_8888 bitmap is fully transparent, so this 1x1 texture fills its style slot
        // without drawing anything visible.
        Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        BitmapTextureHolder emptyTexture =
                new BitmapTextureHolder(emptyBitmap);
        // Color components are red, green, blue and alpha fractions, with alpha at 0.4 so the area
        // stays translucent.
        Color accuracyColor = new Color(0.105882354F, 0.70980394F, 0.99607843F, 0.4F);
        GpsLayerInterface layer = GpsLayerInterface.Companion.create(GpsStyleInfoInterface.Companion.create(pointTexture, emptyTexture, null, accuracyColor));
        map.requireMapInterface().insertLayerAt(layer.asLayerInterface(), MapLayerIndices.Companion.getGPS());
        this.gpsLayer = layer;
    }

    public static final void handleStart(GpsLocationLayer layer) {
        layer.postStartLocation();
    }

    public static final void handleStop(GpsLocationLayer layer) {
        layer.postStopLocation();
    }

    private final void postStartLocation() {
        // Posting puts the work on the view's UI thread queue, so start and stop requests run in
        // the order they were made.
        this.mapView.post(() -> GpsLocationLayer.refreshPointState(this));
    }

    private static final void refreshPointState(GpsLocationLayer layer) {
        Context context = layer.mapView.getContext();
        LocationPermissionState state = LocationPermissions.INSTANCE.getLocationState(context);

        // the point is hidden when only a coarse location is permitted
        layer.hidePoint = state instanceof LocationPermissionState.Background
                && !((LocationPermissionState.Background) state).getHasFineLocationPermission()
                || state instanceof LocationPermissionState.Foreground
                && !((LocationPermissionState.Foreground) state).getHasFineLocationPermission();
        // The listener is registered only after hidePoint is set, so the first callbacks already
        // see the current permission state.
        LocationTracker.addListener(layer, layer.mapView.getContext());
    }

    private final void postStopLocation() {
        this.mapView.post(() -> GpsLocationLayer.stopLocationUpdates(this));
    }

    private static final void stopLocationUpdates(GpsLocationLayer layer) {
        LocationTracker.removeListener(layer, layer.mapView.getContext());
    }

    @Override
    public void onAvailabilityChanged(boolean locationIsAvailable) {
        // The point is drawn only when a location is available and the last start found fine
        // location permitted.
        this.gpsLayer.setDrawPoint(locationIsAvailable && !this.hidePoint);
    }

    @Override
    public void onLocation(Location newLocation) {
        Intrinsics.checkNotNullParameter(newLocation, "newLocation");
        // The position comes from LocationTracker's last known location; when that is null, the
        // whole layer is hidden instead of the point.
        Location location = LocationTracker.getLastLocation(this.mapView.getContext());
        if (location != null) {
            // Coordinates are passed in EPSG:4326 with longitude as x, latitude as y and altitude
            // as z, along with the accuracy in meters.
            this.gpsLayer.updatePosition(new Coord(CoordinateSystemIdentifiers.Companion.EPSG4326(), location.getLongitude(), location.getLatitude(), location.getAltitude()), location.getAccuracy());
            this.gpsLayer.setDrawPoint(!this.hidePoint);
            this.gpsLayer.asLayerInterface().show();
        } else {
            this.gpsLayer.asLayerInterface().hide();
        }

    }

    public final GpsLayerInterface getGpsLayer() {
        return this.gpsLayer;
    }

    public final void bindLifecycle(Lifecycle lifecycle) {
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        // onStart and onStop come in pairs, so the tracker listener is active only while the owner
        // is at least started.
        lifecycle.addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                GpsLocationLayer.handleStart(GpsLocationLayer.this);
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                Intrinsics.checkNotNullParameter(owner, "owner");
                GpsLocationLayer.handleStop(GpsLocationLayer.this);
            }
        });
    }
}
