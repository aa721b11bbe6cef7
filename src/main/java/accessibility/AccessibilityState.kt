package accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

/** Whether an accessibility service (such as a screen reader) is on. */
object AccessibilityState {
    @JvmStatic
    fun isEnabled(context: Context): Boolean =
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isEnabled
}
