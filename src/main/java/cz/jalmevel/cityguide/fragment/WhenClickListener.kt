/*
 * Opens a date picker for one field. It starts from the date saved under key in the fragment's
 * saved state, or else from cal. WhenDateSetListener receives the result and updates the shared
 * cal.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.view.View
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.toDate
import java.util.Calendar

class WhenClickListener(val fragment: EditorItemFragment, private val hint: String, val key: String, val cal: Calendar) : View.OnClickListener {

	override fun onClick(v: View?) {
		// This is null when there is no saved state or no string under key.
		val savedDate = if (fragment.savedInstanceState != null) fragment.savedInstanceState?.getString(key)?.toDate(FormatterUtils.FMT_DD_M_YYYY) else null
		if (savedDate != null) {
			// cal is shared with WhenDateSetListener, so the restored date carries over to the
			// picked result.
			cal.time = savedDate
		}
		// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
		DatePickerDialog(fragment.requireContext(), WhenDateSetListener(this), cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DAY_OF_MONTH)
		).show()
	}
}
