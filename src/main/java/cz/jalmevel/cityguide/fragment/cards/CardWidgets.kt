/*
 * Row widgets for the card screens. Each names a layout and copies its own fields onto the
 * recycled view in bind, so a change to a widget shows only after the list is rebound.
 * CardContentWidget reuses ListItemWidgetV2's binding and only adjusts the vertical padding that
 * spaces out a group.
 */
package cz.jalmevel.cityguide.fragment.cards

import android.content.res.ColorStateList
import android.widget.Button
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.Card
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/** The card itself: its name and number, and the holder's name, in the card's colour. */
class CardWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var card: Card? = null
    var holderName = ""

    override val viewLayoutId get() = R.layout.widget_list_item
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            // Name and number go on separate lines, skipping whichever is null; with no card at
            // all, the title is empty.
            findViewById<TextView>(R.id.title).text = listOfNotNull(card?.name, card?.number).joinToString("\n")
            findViewById<TextView>(R.id.subtitle).text = holderName
            // The background is set only when the card has a colour; otherwise the view's current
            // background is left untouched.
            card?.color?.let { setBackgroundColor(ColorsUtils.colorFromRGB(it)) }
        }
    }
}

class CardButtonWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var isEnabled = true
    var title = ""
    var icon: Icon? = null
    var backgroundColor: Int? = null

    override val viewLayoutId get() = R.layout.widget_button
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView as Button) {
            text = title
            // this@CardButtonWidget is needed because a plain isEnabled inside with(Button) would
            // be the button's own property.
            isEnabled = this@CardButtonWidget.isEnabled
            // A null icon clears the start drawable, and the Icon's drawable is rebuilt on every
            // bind.
            setCompoundDrawablesWithIntrinsicBounds(icon?.drawable, null, null, null)
            // The tint is changed only when a colour is set; otherwise the recycled button keeps
            // whatever tint it had.
            backgroundColor?.let { backgroundTintList = ColorStateList.valueOf(it) }
        }
    }
}

/** A row of a group of rows; the [first] and [last] ones keep room above and below the group. */
class CardContentWidget : ListItemWidgetV2() {
    var first = false
    var last = false

    override fun bind(holder: DynamicViewHolder) {
        // The base binding runs first so the padding set below overrides whatever it applied.
        super.bind(holder)
        // Left and right padding keep the base values. Top and bottom get 8 dp only on the group's
        // first and last row and 0 otherwise, so inner rows sit flush against each other.
        holder.itemView.setPadding(paddingLeftPx, if (first) getDp(8) else 0, paddingRightPx, if (last) getDp(8) else 0)
    }
}
