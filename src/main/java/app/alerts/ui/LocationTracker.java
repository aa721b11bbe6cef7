/*
 * Shares one process-wide location feed among registered callbacks. addListener creates a
 * singleton bound to the application context when needed, subscribes it once to every enabled
 * provider if any location permission is held, and seeds lastLocation with the newest last-known
 * fix. Each new fix is stored in the static lastLocation, sent to every callback and then passed
 * to BackgroundLocationJobService.processLocation; provider changes reach callbacks as
 * availability updates. removeListener drops a callback and, when none remain, calls stopUpdates
 * and clears started so a later addListener subscribes again.
 */
package app.alerts.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import loader.LoadListener;

import ch.admin.babs.alertswiss.push.gps.BackgroundLocationJobService;

import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;

public class LocationTracker implements LocationListener {

	public static interface LocationListenerCallback {
		public void onLocation(Location location);
		public void onAvailabilityChanged(boolean locationEnabled);
	}

	/**
	 * Accessed under the LocationTracker.class lock in addListener, removeListener and
	 * onLocationChanged.
	 */
	private final List<LocationListenerCallback> listeners = new LinkedList<LocationListenerCallback>();
	private static Location lastLocation = null;
	private static LocationTracker instance;
	private static boolean started = false;

	private final Context context;

	private LocationTracker(Context applicationContext) {
		context = applicationContext;
	}

	public static Location getLastLocation(Context context) {
		return lastLocation;
	}

	public static boolean isMockLocation(Location location) {
		return location.isFromMockProvider();
	}

	public synchronized static void addListener(LocationListenerCallback listener, Context context) {
		startUpdates(context);
		// Adding a callback that is already registered does nothing; a new callback is given the
		// cached fix at once, if one exists.
		if(!instance.listeners.contains(listener)) {
			instance.listeners.add(listener);
			if(lastLocation!=null) {
				listener.onLocation(lastLocation);
			}
		}
	}

	@SuppressLint("MissingPermission")
	private static void startUpdates(Context context) {
		if(instance==null) {
			instance = new LocationTracker(context.getApplicationContext());
		}
		// Without permission nothing is requested and started stays false, so a later addListener
		// tries again.
		if(!started && LocationPermissions.INSTANCE.hasAnyLocationPermission(context)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locationManager.getProviders(true);
			for (String provider : providers) {
				// Asks for updates at most every 30 s and only after a movement of at least 2000
				// m.
				locationManager.requestLocationUpdates(provider, 30000l, 2000f, instance);
				Location location = locationManager.getLastKnownLocation(provider);
				// Across providers, the last-known fix with the latest timestamp wins.
				if(location!=null && (lastLocation==null || location.getTime()> lastLocation.getTime())) {
					lastLocation = location;
				}
			}
			started = true;
		}
	}

	private void stopUpdates(Context context) {
		// Providers are unsubscribed only when no callbacks remain and background location
		// permission is held.
		if(instance.listeners.size()==0 && LocationPermissions.INSTANCE.hasBackgroundLocation(context)) {
			try {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public synchronized static void removeListener(LocationListenerCallback listener, Context context) {
		if(instance!=null) {
			// Removes every copy of the callback, not just the first.
			while (instance.listeners.contains(listener)) {
				instance.listeners.remove(listener);
			}
			if(instance.listeners.size()==0) {
				instance.stopUpdates(context);
				started = false;
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location==null) {
			return;
		}
		synchronized (LocationTracker.class) {
			lastLocation = location;
			// The lock is reentrant, so a callback may remove itself during delivery; iterating
			// from the end means that does not skip any callback still waiting.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).onLocation(location);
			}
		}
		// Runs outside the lock with a fresh cancel signal, and its result callback ignores the
		// outcome.
		BackgroundLocationJobService.processLocation(location, context, new LoadListener.CancelSignal(), (result) -> Unit.INSTANCE);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Each callback is told that location is available again.
		for(int i = listeners.size()-1; i >=0; i--) {
			listeners.get(i).onAvailabilityChanged(true);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		for(int i = listeners.size()-1; i >=0; i--) {
			listeners.get(i).onAvailabilityChanged(false);
		}
	}
}
