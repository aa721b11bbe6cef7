/*
 * Phase of a touch carried by TouchEvent: pointer down, move or up.
 */
package ch.admin.babs.alertswiss.shared.map;

public enum TouchAction {
    DOWN, MOVE, UP
}
