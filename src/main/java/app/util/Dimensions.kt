package app.util

import android.content.res.Resources

/** This many dp in pixels of the current display, rounded. */
val Int.dp2px: Int
    get() = Math.round(this * Resources.getSystem().displayMetrics.density)
