/*
 * Helpers for views. They walk a ViewGroup's direct children through a callback, set a view's
 * layout height, add up top offsets to an ancestor, and set a collapsing toolbar's scrim trigger
 * from the theme's action bar size and the system status bar height.
 */
package app.alerts.ui

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.google.android.material.appbar.CollapsingToolbarLayout

object ViewUtils {

    @JvmStatic
    fun forEachChild(viewGroup: ViewGroup, viewCallback: ViewCallback) {
        val viewCount = viewGroup.childCount

        // Visits direct children only, in index order. Nested groups are not descended into.
        for (i in 0 until viewCount) {
            val childView = viewGroup.getChildAt(i)
            viewCallback.onChild(childView)
        }
    }

    @JvmStatic
    fun setHeight(view: View, height: Int) {
        // A view that has no layout params fails here with NullPointerException instead of getting
        // new params.
        val layoutParams =
            view.layoutParams ?: throw NullPointerException("null cannot be cast to non-null type android.view.ViewGroup.LayoutParams")
        layoutParams.height = height
        // Assigning the params back is what makes the view request a new layout with the changed
        // height.
        view.layoutParams = layoutParams
    }

    /** The top of [view] in the coordinates of its ancestor [ancestor]. */
    @JvmStatic
    fun getTopRelativeTo(view: View, ancestor: View): Int {
        var top = 0
        var current: View? = view
        // Adds each view's top, which is relative to its parent, while climbing. If ancestor is
        // never met, the loop ends at the first parent that is not a View and returns the offset
        // from that root.
        while (current != null && current !== ancestor) {
            top += current.top
            current = current.parent as? View
        }
        return top
    }

    @JvmStatic
    fun CollapsingToolbarLayout.updateScrimTrigger(offset: Double = 0.0) {
        val typedValue = TypedValue()

        // Hauteur de la toolbar
        val actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        } else {
            0
        }

        // Hauteur de la barre de status
        val barHeightRes = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (barHeightRes > 0 && actionBarHeight > 0) {
            val barHeight = resources.getDimensionPixelSize(barHeightRes)

            // Le seuil vaut la barre de status plus 1,2 fois la hauteur de la toolbar, plus le décalage.
            val threshold = ((actionBarHeight * 1.2f) + barHeight + offset).toInt()
            setScrimVisibleHeightTrigger(threshold)
        }
    }

    fun interface ViewCallback {
        fun onChild(view: View)
    }
}
