package accessibility

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** Accessibility helpers shared by the screens. */
object AccessibilityUtils {

    /** Lets screen readers announce the view as a heading and jump to it by heading. */
    @JvmStatic
    fun markAsHeading(view: View) {
        ViewCompat.setAccessibilityHeading(view, true)
    }

    /** Lets screen readers announce the view as a button. */
    @JvmStatic
    fun markAsButton(view: View) {
        setRole(view, Button::class.java.name, null)
    }

    /** Lets screen readers announce the view as a link. */
    @JvmStatic
    fun makeLink(view: View) {
        setRole(view, null, "Link")
    }

    /** True while TalkBack (or another touch-exploration service) is on. */
    @JvmStatic
    fun isExploreByTouchEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return manager.isTouchExplorationEnabled
    }

    private fun setRole(view: View, className: String?, roleDescription: String?) {
        ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                className?.let { info.className = it }
                roleDescription?.let { info.roleDescription = it }
            }
        })
    }
}
