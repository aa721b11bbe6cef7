/*
 * Full-width, non-cancelable alarm dialog that lists one warning section per message and closes
 * only through its confirm button. newInstance stores the MeldungDetail list as JSON in the
 * fragment arguments, and onCreateView decodes it each time the view is built. A map highlighting
 * the messages appears only if some message is not national and the dialog is not in
 * finishOnDismiss mode. Confirming marks the messages checked and refreshes an activity-scoped
 * StatusViewModel.
 */
package ch.admin.babs.alertswiss

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelLazy
import ch.admin.babs.alertswiss.shared.cap.MeldungDetail
import app.data.CapManagerProvider
import app.push.GpsPushNotifications
import pushdatabase.PushDatabaseProvider
import databinding.BlockingAlarmBinding
import maps.MapConfig
import app.warnungen.WarnungenDetailViewHelper
import app.warnungen.StatusViewModel
import com.google.gson.Gson

class BlockingAlarmDialog : DialogFragment() {
    companion object {
        fun newInstance(meldungen: ArrayList<MeldungDetail>, finishOnDismiss: Boolean = false): BlockingAlarmDialog {
            val dialog = BlockingAlarmDialog()
            // Arguments are a Bundle that the fragment manager keeps across recreation, so the
            // list travels as a JSON string rather than as a field.
            dialog.arguments = bundleOf(
                "meldungen" to Gson().toJson(meldungen),
                "finishOnDismiss" to finishOnDismiss,
            )
            return dialog
        }
    }

    private var _binding: BlockingAlarmBinding? = null
    private val binding get() = _binding!!
    /**
     * Built from the host activity's store, factory and default extras, so this dialog gets the
     * same StatusViewModel instance as anything else using that activity's store.
     */
    private val viewModel by ViewModelLazy(
        StatusViewModel::class,
        ActivityViewModelStoreProvider(this),
        ViewModelFactoryProvider(this),
        CreationExtrasProvider(null, this),
    )

    private var meldungen = ArrayList<MeldungDetail>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        meldungen = Gson().fromJson(requireArguments().getString("meldungen"), MeldungDetailListType().type) as ArrayList<MeldungDetail>

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.setCanceledOnTouchOutside(false)
        // Together with the line above, this blocks back presses and outside taps, leaving the
        // confirm button as the only way out.
        setCancelable(false)

        _binding = BlockingAlarmBinding.inflate(inflater, container, false)

        // E.g. two national messages make all() true, so there is no map; one regional message
        // among them shows it.
        val showMap = !meldungen.all({ it.isNational })

        if(showMap && !requireArguments().getBoolean("finishOnDismiss")) {

            val selectedMessages = ArrayList<String>()
            meldungen.forEach {
                selectedMessages.add(it.identifier)
            }

            with(binding.blockingAlarmMap) {
                setupWarnMap(this@BlockingAlarmDialog.lifecycle, MapConfig(binding.root.context))
                meldungenOverlayHandler.setSelectedMeldungen(selectedMessages)
                // The map only displays the selected messages and ignores touches.
                setTouchEnabled(false)
            }
        } else {
            binding.blockingAlarmMap.visibility = View.GONE
        }

        meldungen.forEach {
            val v = inflater.inflate(
                R.layout.section_warning_detail, binding.warningsContainer,
                false
            )
            WarnungenDetailViewHelper.INSTANCE.populateView(v, it, null)

            binding.warningsContainer.addView(v)
        }

        binding.confirmButton.setOnClickListener(::onConfirmClicked)

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // The alarm takes the screen's width; a floating dialog window would only wrap its content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        if(requireArguments().getBoolean("finishOnDismiss")) {
            // The lock-screen activity passes true because it has nothing else to show once the
            // alarm is gone.
            activity?.finish()
        }
    }

    /**
     * Marks every shown message as checked, also in the location-push store the lock screen reads
     * from (its notification goes with it), then reloads the shared view model before closing.
     */
    private fun onConfirmClicked(v: View?) {
        val capManager = CapManagerProvider.getCapManager(context)
        val pushDatabase = PushDatabaseProvider.getPushDatabase(context)
        meldungen.forEach { capManager.userCheckedAlarm(it.identifier); pushDatabase.deleteOrClickedPushMessage(it.identifier) }
        GpsPushNotifications.generateNotifications(requireContext())
        // This is the first access of the lazy viewModel, so requireActivity() runs here while the
        // fragment is still attached, before dismiss().
        viewModel.refresh()
        this.dismiss()
    }
}
