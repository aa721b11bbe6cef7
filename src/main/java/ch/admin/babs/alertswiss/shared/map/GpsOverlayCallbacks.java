/*
 * Callback pair for starting and stopping location updates; implementations supply the behaviour.
 */
package ch.admin.babs.alertswiss.shared.map;

public abstract class GpsOverlayCallbacks {

    public abstract void startLocationUpdates();

    public abstract void stopLocationUpdates();

}
