package ch.admin.babs.alertswiss

import androidx.fragment.app.Fragment

/**
 * Uses the producer's extras, or the activity's defaults when the producer is null or yields null.
 */
class CreationExtrasProvider(private val extrasProducer: xb.a_2<i4.a_2>?, private val fragment: Fragment) :
    xb.a_2<i4.a_2> {

    override fun a(): i4.a_2 {
        return if(extrasProducer != null) {
            val extras = extrasProducer.a()
            extras ?: fragment.requireActivity().defaultViewModelCreationExtras
        } else {
            fragment.requireActivity().defaultViewModelCreationExtras
        }
    }
}
