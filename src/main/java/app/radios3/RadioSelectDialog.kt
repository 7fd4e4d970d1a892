/*
 * Shows a picker dialog fed by RadioViewModel. The view model's radioNames LiveData, obtained
 * through ViewModelFactories, is observed into the radios field, and the inner adapter reads that
 * field for both its item count and its rows. The list starts empty and is redrawn whole on each
 * emission. A row tap passes that row's radio to the listener, when one was given, and then
 * dismisses the dialog; the negative button only closes it.
 */
package app.radios3

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.SelectRadioBinding
import app.radios.RadioNameAndId
import app.settings.AppSettings
import app.util.ViewModelFactories
import com.seldefen.haitiradios.R

/** Lists every radio by name; a tap hands the radio to the listener and closes the dialog. */
class RadioSelectDialog(private val listener: RadioSelectListener? = null) : DialogFragment() {

    interface RadioSelectListener {
        fun onRadioSelected(radio: RadioNameAndId?)
    }

    /**
     * When context is null the factory gets a null repository, radioNames is then null, the
     * observer below is never attached and the list stays empty.
     */
    private val viewModel: RadioViewModel by viewModels {
        ViewModelFactories.createRadioViewModelFactory(context)
    }

    private var radios: List<RadioNameAndId> = emptyList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val themeId = if (AppSettings.getInstance().darkModeEnabled.value == true) {
            R.style.AlertDialogCustom
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = RadioAdapter()
        // Observing with the fragment as owner ties the observer to the fragment's lifecycle; a
        // null list is treated as no radios.
        viewModel.radioNames?.observe(this) { names ->
            radios = names ?: emptyList()
            list.adapter?.notifyDataSetChanged()
        }
        return AlertDialog.Builder(requireContext(), themeId)
            .setView(list)
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private inner class RadioAdapter : RecyclerView.Adapter<RadioAdapter.Holder>() {
        inner class Holder(val binding: SelectRadioBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(SelectRadioBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = radios.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val radio = radios[position]
            holder.binding.setSelection(radio)
            holder.binding.executePendingBindings()
            // The click handler captures this row's radio, so a later change to radios does not
            // alter what a tap on an already bound row reports.
            holder.binding.root.setOnClickListener {
                listener?.onRadioSelected(radio)
                dismiss()
            }
        }
    }
}
