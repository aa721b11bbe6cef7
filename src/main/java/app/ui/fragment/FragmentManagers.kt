package app.ui.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit

/** Adds fragment into the container on the back stack, so popBackStack takes it away again. */
fun FragmentManager.addFragment(containerId: Int, fragment: Fragment, tag: String) = commit {
    add(containerId, fragment, tag)
    addToBackStack(tag)
}

/** Puts fragment in place of whatever the container holds, without a back stack entry. */
fun FragmentManager.replaceFragment(containerId: Int, fragment: Fragment, tag: String) = commit {
    replace(containerId, fragment, tag)
}
