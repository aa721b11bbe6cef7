/*
 * A Fragment that builds its view from the ViewBinding inflater given to its constructor. It keeps
 * the binding only while the view exists.
 */
package app.ui.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BindingFragment<VB: ViewBinding>(
        private val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> VB
) : Fragment() {
    private var binding: VB? = null

    /**
     * Throws before onCreateView or after onDestroyView, because binding is null then.
     */
    protected fun getBinding() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // False leaves the root unattached to container, because the fragment manager adds the
        // returned view itself.
        binding = bindingInflater(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Dropping the binding releases its view references while the fragment outlives its view.
        binding = null
    }

    override fun onResume() {
        super.onResume()
    }

    companion object {
    }
}
