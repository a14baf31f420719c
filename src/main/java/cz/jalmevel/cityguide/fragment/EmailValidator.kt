/*
 * Returns a localized error message for a non-blank string that fails the email check, otherwise
 * null.
 */
package cz.jalmevel.cityguide.fragment

import cz.jalmevel.et_kutils.R
import cz.jalmevel.et_kutils.ValidatorUtil
import cz.jalmevel.et_kutils.appContext

object EmailValidator : (String) -> String? {

	override fun invoke(email: String): String? = when {
		// Blank input falls through to null, so an empty field is never flagged.
		email.isNotBlank() && !ValidatorUtil.isEmailValid(email) -> appContext.getString(R.string.invalid_email_kutils)
		else -> null
	}
}
