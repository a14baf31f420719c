/*
 * Three single-field dialogs built on InputDialogFragment: one sets a PIN, one checks it, and one
 * signs in by name. Each stores its result in a prefs object and then reports to its parent
 * fragment through ISecurity or IEshopRegistrationDelegate. For that callback to arrive, a dialog
 * must be shown with the parent's child fragment manager; otherwise the value is still stored but
 * no one is told.
 */
package cz.jalmevel.cityguide.fragment

import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaJWTTokenRes
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.NiaRegRes
import cz.jalmevel.cityguide.utils.NiaUser
import cz.jalmevel.et_kutils.appContext
import java.util.UUID

/**
 * The PIN dialogs call these on their parent fragment once a PIN has been set or checked.
 */
interface ISecurity {
    fun success()
    fun failed()
}

interface IEshopRegistrationDelegate {
    fun registrationDone()
}

/** A dialog that asks for one value and hands it to [onValue]. */
abstract class InputDialogFragment(private val title: String, private val inputType: Int, private val button: String) : DialogFragment() {
    /**
     * Only the positive button calls this, passing the raw text; cancel never calls it.
     */
    abstract fun onValue(value: String)

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        // The input type comes from the subclass, so the PIN dialogs mask digits while the sign-in
        // dialog takes plain text.
        val input = EditText(requireContext()).apply { this.inputType = this@InputDialogFragment.inputType }
        return AlertDialog.Builder(requireContext()).setTitle(title).setView(input)
            .setPositiveButton(button) { _, _ -> onValue(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }
}

/**
 * The input accepts digits only and shows them masked, like a password.
 */
private const val PIN_INPUT = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD

class SetPinDialogFragment : InputDialogFragment("Nastavte PIN", PIN_INPUT, "Uložit") {
    override fun onValue(value: String) {
        // A blank entry stores nothing and reports nothing to the parent.
        if (value.isBlank()) return
        // The PIN is stored exactly as typed, and PinDialogFragment later compares against it
        // exactly.
        CityguidePrefs.pin = value
        (parentFragment as? ISecurity)?.success()
    }

    companion object {
        fun showDialog(fm: FragmentManager) = SetPinDialogFragment().show(fm, "set_pin")
    }
}

class PinDialogFragment : InputDialogFragment("Zadejte PIN", PIN_INPUT, "OK") {
    override fun onValue(value: String) {
        if (value == CityguidePrefs.pin) {
            // The authorized flag is set before the parent is told, so the parent can already read
            // it inside success().
            CityguidePrefs.authorized = true
            (parentFragment as? ISecurity)?.success()
        } else {
            // The application context keeps the toast independent of the dialog, which is closing.
            Toast.makeText(appContext, "Nesprávný PIN", Toast.LENGTH_SHORT).show()
            (parentFragment as? ISecurity)?.failed()
        }
    }

    companion object {
        fun showDialog(fm: FragmentManager) = PinDialogFragment().show(fm, "pin")
    }
}

/**
 * Stand-in for the sign-in to the national identity service, a sign-in service outside this app:
 * it asks for the user's name and stores a registration and a token of its own for it.
 */
class EshopRegistrationFragment : InputDialogFragment("Přihlášení přes národní identitu", InputType.TYPE_CLASS_TEXT, "Přihlásit") {
    override fun onValue(value: String) {
        // The entered name is stored both as the registration and as the token's user. The token
        // string is a random UUID, new on each sign-in.
        NiaPrefs.niaRegRes = NiaRegRes(value)
        NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes(UUID.randomUUID().toString(), NiaUser(value))
        (parentFragment as? IEshopRegistrationDelegate)?.registrationDone()
    }

    companion object {
        fun showDialog(fm: FragmentManager) = EshopRegistrationFragment().show(fm, "registration")
    }
}
