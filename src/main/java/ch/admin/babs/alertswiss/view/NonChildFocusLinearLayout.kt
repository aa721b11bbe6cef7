/*
 * A LinearLayout that passes focus and show-rectangle requests from its children on to its
 * ancestors only on touch devices. On other devices it drops these requests, so enclosing scroll
 * containers do not scroll to the focused child.
 */
package ch.admin.babs.alertswiss.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.alerts.ui.DeviceUtils

/**
 * Special [LinearLayout] to prevent the automatic scrolling to a focused child on non-touch devices
 */
class NonChildFocusLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    override fun requestChildFocus(child: View?, focused: View?) {
        // A null child or context makes the chain yield null, which fails the comparison with
        // true, so the request is dropped as on a non-touch device.
        if (child?.context?.let { DeviceUtils.isTouchDevice(it) } == true) {
            super.requestChildFocus(child, focused)
        }
    }

    override fun requestChildRectangleOnScreen(
        child: View,
        rect: Rect?,
        immediate: Boolean,
    ): Boolean {
        return if (DeviceUtils.isTouchDevice(child.context)) {
            super.requestChildRectangleOnScreen(child, rect, immediate)
        } else {
            // Reporting true marks the request as handled even though nothing was scrolled.
            true
        }
    }
}
