/*
 * Holds the citizen card data the card server returns: a card with its modules, and a detail that
 * pairs a card with its access log. Card passes between Android components as a Parcel by
 * serializing itself whole.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.util.Date

/** A citizen card; [checkResult] tells whether its QR code may be shown. */
data class Card(
    val id: String?,
    val name: String?,
    val number: String?,
    val color: String?,
    val offline: Boolean?,
    val totpSecret: String?,
    val checkResult: Boolean?,
    val warning: String?,
    val cardApplications: List<CardApplication>?
) : Parcelable, Serializable {
    override fun describeContents() = 0
    /**
     * The whole card goes in as one Serializable, so every field, cardApplications included, must
     * be serializable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Card> {
            // Reads back what writeToParcel wrote; the cast fails if the parcel holds something
            // else.
            override fun createFromParcel(source: Parcel) = source.readSerializable() as Card
            override fun newArray(size: Int) = arrayOfNulls<Card>(size)
        }
    }
}

/** A module of the citizen's card, opened through its url. */
data class CardApplication(val title: String?, val description: String?, val url: String?, val iconUrl: String?) : Serializable

/**
 * One attempt to open the card; result is null when the server sends none.
 */
data class CardAccessLog(val created: Date, val result: Boolean?)

data class CardDetail(val card: Card?, val cardAccessLogsList: List<CardAccessLog>?)
