/*
 * Reports picture-in-picture mode and keyboard visibility for the activity found by unwrapping a
 * context. If no activity is found, picture-in-picture reads as false and keyboard observation
 * registers nothing.
 */
package app.util.window

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Window state of the activity behind a context: picture-in-picture and the soft keyboard.
 */
object WindowStateObserver {

    fun isInPictureInPictureMode(context: Context): Boolean =
        findActivity(context)?.isInPictureInPictureMode ?: false

    /**
     * Reports each change of the keyboard's visibility, as seen from the window's insets.
     */
    fun observeImeVisibility(context: Context, onChange: (Boolean) -> Unit) {
        val decorView = findActivity(context)?.window?.decorView ?: return
        val imeVisible = {
            ViewCompat.getRootWindowInsets(decorView)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
        }
        // The starting visibility is read once here, so the listener calls onChange only on an
        // actual change, not on every layout pass.
        var visible = imeVisible()
        decorView.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener {
            val now = imeVisible()
            if (now != visible) {
                visible = now
                onChange(now)
            }
        })
    }

    private fun findActivity(context: Context): Activity? {
        var current: Context? = context
        // Walks the ContextWrapper chain through baseContext until an Activity appears. A context
        // that is not a wrapper ends the walk and yields null.
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
