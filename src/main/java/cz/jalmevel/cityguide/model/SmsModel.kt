/*
 * Immutable pair of non-null phone and text strings, compared by value as a data class.
 */
package cz.jalmevel.cityguide.model

data class SmsModel(
    val phone: String,
    val text: String
)
