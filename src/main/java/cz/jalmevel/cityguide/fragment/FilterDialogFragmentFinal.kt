/*
 * This dialog must be shown as a child of a SectionWidgetFragment, because it shares that parent's
 * EditorItemSectionViewModel and reads the parent section's categories. It lists the categories by
 * label and pre-checks the keys already in filterOptions. On OK it writes the checked keys back to
 * filterOptions, and cancel leaves it unchanged.
 */
package cz.jalmevel.cityguide.fragment

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.viewModel.EditorItemSectionViewModel

/** Lets the user choose the categories of the parent's section; the chosen keys become its filter. */
class FilterDialogFragmentFinal : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // This throws if there is no parent fragment or the parent is of another type.
        val parent = requireParentFragment() as SectionWidgetFragment
        // The view model is scoped to the parent, so this returns the same instance that others
        // using that scope see.
        val viewModel = ViewModelProvider(parent).get(EditorItemSectionViewModel::class.java)
        // Sorting by label keeps indices aligned between the labels, the chosen array and the OK
        // handler. For example, {k1: "Zoo", k2: "Art"} gives [(k2, Art), (k1, Zoo)].
        val categories = parent.section.categories?.toList()?.sortedBy { it.second } ?: listOf()
        // A null filter leaves every box unchecked.
        val chosen = categories.map { viewModel.filterOptions.value?.contains(it.first) == true }.toBooleanArray()
        return AlertDialog.Builder(requireContext())
            .setTitle("Kategorie")
            .setMultiChoiceItems(categories.map { it.second }.toTypedArray(), chosen) { _, which, checked -> chosen[which] = checked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.filterOptions.value = categories.filterIndexed { i, _ -> chosen[i] }.map { it.first }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onStart() {
        // The OK button is coloured only after super.onStart has shown the dialog, because the
        // button exists only from then on.
        super.onStart()
        (dialog as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(requireArguments().getInt("color"))
    }

    companion object {
        /**
         * color is what tints the OK button in onStart.
         */
        fun newInstance(color: Int, guid: Long?) = FilterDialogFragmentFinal().apply {
            arguments = bundleOf("color" to color, "guid" to guid)
        }
    }
}
