/*
 * Lets the user tap a point on a map and returns that point with its reverse-geocoded address.
 * onCreate loads the layout and asks for the map asynchronously. setupMap then centers on the
 * LOCATION extra or, when that is unset, forward-geocodes the ADDRESS extra. Each tap stores the
 * point, redraws one marker and starts a background reverse lookup. The lookup's callbacks hide
 * the map_loading spinner and set or clear the address field. Submit hands both fields back with
 * RESULT_OK. Cancel finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package ch.admin.babs.alertswiss;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.alerts.ui.DeviceUtils;

import loader.CallbackTaskBuilder;
import loader.LoadListener;

/**
 * Map activity for picking a location.
 */
public class MapsActivity extends Activity {
    private LatLng location;
    private Address address;

    /**
     * Returns whatever the user picked. LOCATION stays null unless the map was tapped. ADDRESS
     * stays null until a reverse lookup succeeds, and it may be null when that lookup finds no
     * match or fails.
     */
    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("LOCATION", location);
        returnIntent.putExtra("ADDRESS", address);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Runs as the background task started by searchAddress and keeps only the first of at most one
     * match. An IOException from the Geocoder propagates out of this method.
     */
    private LatLng geocodeAddress(String address) throws IOException {
        List<Address> result = new Geocoder(MapsActivity.this).getFromLocationName(address, 1);
        return new LatLng(result.get(0).getLatitude(), result.get(0).getLongitude());
    }

    private static void showMarker(LatLng latLng, GoogleMap map) {
        map.addMarker(new MarkerOptions().position(latLng));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * The geocoded point is only drawn and location is not assigned, so it is not part of the
     * returned result. The map is fetched again with getMapAsync because no field keeps it.
     */
    private void onGeocodeSuccess(LatLng latLng, LoadListener l) {
        findViewById(R.id.map_loading).setVisibility(View.GONE);
        ((MapFragment) (this.getFragmentManager().findFragmentById(R.id.map_fragment))).getMapAsync((googleMap) -> {
            showMarker(latLng, googleMap);
        });
    }

    private void onGeocodeError(Exception e) {
        findViewById(R.id.map_loading).setVisibility(View.GONE);
    }

    private void onAddressResolved(Address address, LoadListener l) {
        MapsActivity.this.address = address;
        findViewById(R.id.map_loading).setVisibility(View.GONE);
    }

    /**
     * Returns the first of at most one address, or null when the Geocoder finds none.
     * onAddressResolved then stores that null as the address.
     */
    private Address reverseGeocode(LatLng latLng) throws IOException {
        var geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        return addresses.size() > 0 ? addresses.get(0) : null;
    }

    private void onReverseGeocodeError(Exception e) {
        // The address of an earlier tap does not belong to the tapped location.
        MapsActivity.this.address = null;
        findViewById(R.id.map_loading).setVisibility(View.GONE);
    }

    /**
     * The point is stored before the lookup starts, so submitting while the lookup runs still
     * returns it. clear() also removes a marker placed by the address search, so right after a tap
     * only the new marker is shown.
     */
    private void onMapClick(GoogleMap googleMap, LatLng latLng) {
        location = latLng;
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions().position(latLng));

        findViewById(R.id.map_loading).setVisibility(View.VISIBLE);

        new CallbackTaskBuilder<Address>()
                .onSuccess(this::onAddressResolved)
                .onError(this::onReverseGeocodeError)
                .execute(() -> this.reverseGeocode(latLng));
    }

    private void setupMap(GoogleMap map) {
        map.setMyLocationEnabled(false);
        var loc = (LatLng) this.getIntent().getParcelableExtra("LOCATION");
        var addressStr = this.getIntent().getStringExtra("ADDRESS");
        float zoom;
        // A LOCATION of exactly (0, 0) counts as unset. In that case the camera falls back to a
        // fixed center at zoom 7, and a non-empty ADDRESS starts a search that may add its own
        // marker later. For example, LOCATION (0, 0) with an empty ADDRESS only moves the camera.
        if (loc != null && (loc.latitude != 0 || loc.longitude != 0)) {
            map.addMarker(new MarkerOptions().position(loc));
            zoom = 15f;
        } else {
            if (!TextUtils.isEmpty(addressStr)) {
                searchAddress(addressStr);
            }
            zoom = 7f;
            loc = new LatLng(47, 8.3);
        }

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, zoom));

        // The listener captures this map instance, which onMapClick needs to clear and redraw
        // markers.
        map.setOnMapClickListener((latLng) -> {
            onMapClick(map, latLng);
        });
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void onSubmitClicked(View view) {
        returnResult();
    }

    /**
     * The spinner is shown before the lookup starts, and onGeocodeSuccess and onGeocodeError both
     * hide it again.
     */
    private void searchAddress(String s) {
        findViewById(R.id.map_loading).setVisibility(View.VISIBLE);

        new CallbackTaskBuilder<LatLng>()
                .onSuccess(this::onGeocodeSuccess)
                .onError(this::onGeocodeError)
                .execute(() -> this.geocodeAddress(s));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(DeviceUtils.isTablet(this)
                ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_map);
        ((MapFragment) (this.getFragmentManager().findFragmentById(R.id.map_fragment)))
                .getMapAsync((googleMap) -> setupMap(googleMap));

        findViewById(R.id.map_action_cancel).setOnClickListener(this::onCancelClicked);
        findViewById(R.id.map_action_submit).setOnClickListener(this::onSubmitClicked);
    }
}
