/*
 * Immutable payment details kept as nullable text; variable symbol and message default to null.
 */
package cz.jalmevel.cityguide.model

data class PaymentModel(
    val account: String?,
    val amount: String?,
    val variableSymbol: String? = null,
    val message: String? = null
)
