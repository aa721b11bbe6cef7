/*
 * A Fragment base class that passes its layout resource to the Fragment constructor. It adds a
 * walk up to the outermost parent fragment, typed view lookups on the root view, and reading of
 * arguments with a fallback. The view lookups use requireView, so they work only while the view
 * exists.
 */
package app.ui.bottomsheet

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

open class BaseFragment(@LayoutRes id: Int): Fragment(id) {
    fun <F: Fragment> getTopLevelFragment(): F {
        var currentParent: Fragment? = this
        var topLevelFragment: Fragment? = null

        // Ends at the fragment whose parentFragment is null, which is this fragment itself when it
        // has no parent.
        while (currentParent != null) {
            topLevelFragment = currentParent
            currentParent = currentParent.parentFragment
        }

        return topLevelFragment as F
    }

    fun <T: TextView> findTextViewById(id: Int): T = requireView().findViewById(id)
    fun <T: View> findViewById(id: Int): T = requireView().findViewById<T>(id)
    fun <T: ViewGroup> findViewGroupById(id: Int): T = requireView().findViewById(id)
    fun <T> getArgument(key: String): T? = getArgumentOr(key, null)
    fun <T> getArgumentOr(key: String, default: T?): T? {
        val argsBundle = arguments
        // A key that is present but holds null returns null, not default.
        return if (argsBundle != null && argsBundle.containsKey(key)) argsBundle.get(key) as T
        else default
    }
}
