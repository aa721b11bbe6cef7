/*
 * Named choices of map bounds, passed to MapViewRenderer.setBounds.
 */
package ch.admin.babs.alertswiss.shared.map;

public enum BoundsType {
    MAXIMUM, SWITZERLAND, TIGHT_SWITZERLAND
}
