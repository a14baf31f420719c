/*
 * Returns a localized error message for a non-blank string that fails the phone check, otherwise
 * null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext

object PhoneValidator : (String) -> String? {

	override fun invoke(phone: String): String? = when {
		// Blank input falls through to null, so an empty field is never flagged.
		phone.isNotBlank() && !ValidatorUtil.isPhoneValid(phone) -> appContext.getString(R.string.invalid_number_kutils)
		else -> null
	}
}
