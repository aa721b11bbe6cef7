/*
 * Hands a fragment its host activity's view-model store on demand, so view models are shared
 * activity-wide.
 */
package ch.admin.babs.alertswiss

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ActivityViewModelStoreProvider(private val fragment: Fragment)
    : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
