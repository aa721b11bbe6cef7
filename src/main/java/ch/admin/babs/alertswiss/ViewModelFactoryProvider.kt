/*
 * Supplies the host activity's default view-model factory on demand; requireActivity() throws if
 * the fragment is detached.
 */
package ch.admin.babs.alertswiss

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProvider(private val fragment: Fragment)
    : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
