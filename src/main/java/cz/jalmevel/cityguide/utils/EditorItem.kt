/*
 * Turns the editor server's item into the form's EditorItem, taking its sell status from the
 * attributes.
 */
package cz.jalmevel.cityguide.utils

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributesRes
import java.io.Serializable

enum class SellStatus { AVAILABLE, SOLD }

/** An item of an editor section; [attributes] hold the form's other fields by their key. */
data class EditorItem(
    val id: String?,
    val slug: String?,
    val title: String,
    val description: String?,
    val category: String?,
    val sellStatus: SellStatus,
    val photos: List<String>?,
    val attributes: Map<String, String>
) : Serializable {
    companion object {
        const val SELL_STATUS = "sellStatus"

        /**
         * A missing title becomes "". A sellStatus attribute that matches no SellStatus name
         * exactly, e.g. "sold" in lower case, falls back to AVAILABLE. The attributes are copied
         * into a new HashMap, the sellStatus entry included.
         */
        fun fromEditorItemWithAttributesRes(res: EditorItemWithAttributesRes) = EditorItem(
            res.id, res.slug, res.title ?: "", res.description, res.category,
            SellStatus.values().firstOrNull { it.name == res.attributes?.get(SELL_STATUS) } ?: SellStatus.AVAILABLE,
            res.photos, HashMap(res.attributes ?: mapOf())
        )
    }
}

object OneSignalUtils {
    /** The push service's id of this device. */
    val id get() = OneSignal.deviceId
}
