/*
 * Produces view-model creation extras for a fragment: the producer's result if it gives one,
 * otherwise the host activity's defaults, which also apply when the producer is null.
 */
package ch.admin.babs.alertswiss

import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProvider(private val extrasProducer: Function0<CreationExtras?>?, private val fragment: Fragment) :
    Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        return if(extrasProducer != null) {
            extrasProducer.invoke() ?: fragment.requireActivity().defaultViewModelCreationExtras
        } else {
            fragment.requireActivity().defaultViewModelCreationExtras
        }
    }
}
