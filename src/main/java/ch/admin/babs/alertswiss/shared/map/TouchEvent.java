/*
 * Serializable touch sample passed to MapViewRenderer.onTouchEvent and immediateSingleTap. It
 * holds a list of TouchLocation pointers and a single TouchAction for the whole event. The list is
 * kept by reference without a copy, so changing it after construction changes the event.
 */
package ch.admin.babs.alertswiss.shared.map;

import java.io.Serializable;
import java.util.ArrayList;

public final class TouchEvent implements Serializable {
    
    public TouchEvent(
        ArrayList<TouchLocation> pointer,
        TouchAction action)
    {
        this.pointer = pointer;
        this.action = action;
    }

    public TouchAction getAction() {
        return action;
    }

    public ArrayList<TouchLocation> getPointer() {
        return pointer;
    }

    public void setAction(TouchAction action) {
        this.action = action;
    }

    public void setPointer(ArrayList<TouchLocation> pointer) {
        this.pointer = pointer;
    }

    @Override
    public String toString() {
        return "TouchEvent{" + "pointer=" + pointer + "," + "action=" + action + "}";
    }

    protected ArrayList<TouchLocation> pointer;

    protected TouchAction action;
}
