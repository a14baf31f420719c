/*
 * Provides the app's list widgets. Each is a MyDynamicWidget that names its layout and fills the
 * inflated view in bind. The adapter reuses views between rows, so bind sets every view it uses on
 * every call. W builds the common ones with a 16 dp side inset. Delegates carry user actions back:
 * chips report the key to close, photo widgets report removal, and the search field reports each
 * text change.
 */
package cz.jalmevel.cityguide.widget

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.EditTextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.IEditTextDelegate
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/** The app's common widgets. */
object W {
    /**
     * heightPx becomes the row's layout height, so the text layout shows only as a grey line;
     * getDp(1) at density 2 gives 2 px.
     */
    fun separatorWidget() = SeparatorWidget().apply {
        heightPx = getDp(1)
        marginLeftPx = getDp(16)
        marginRightPx = getDp(16)
    }

    /**
     * Padding rather than margin, so the text is inset while the row keeps its full width.
     */
    fun baseTextWidget(text: String) = TextWidget().apply {
        this.text = text
        paddingLeftPx = getDp(16)
        paddingRightPx = getDp(16)
    }

    fun listItemWidget(title: String, subtitle: String?, icon: Icon?) = ListItemWidgetV2(title, subtitle, icon)

    fun listHeaderWidget(title: String, bold: Boolean, buttonTitle: String?, onButtonClick: () -> Unit) =
        ListItemWidgetHeader(title, bold, buttonTitle, onButtonClick)

    fun searchWidget(onTextChange: (String) -> Unit, color: Int) = SearchWidget(onTextChange, color)
}

/** A thin grey line. */
class SeparatorWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * Uses the text layout with no text bound, so only the background colour shows, at the height
     * W sets.
     */
    override val viewLayoutId get() = R.layout.kutils_text
    override fun bind(holder: DynamicViewHolder) = holder.itemView.setBackgroundColor(Color.LTGRAY)
}

/** A row with an icon, a title and a subtitle. */
open class ListItemWidgetV2(var title: String = "", var subtitle: String? = null, var icon: Icon? = null) :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId get() = R.layout.widget_list_item
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.title).text = title
            // Visibility is set both ways on every bind, because a reused view may have been
            // hidden for another row.
            findViewById<TextView>(R.id.subtitle).apply { text = subtitle; visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE }
            // A null icon clears any image left over from a reused view.
            findViewById<ImageView>(R.id.icon).setImageDrawable(icon?.drawable)
        }
    }
}

/** A business card row of the editor's lists. */
class BusinessCardWidget : ListItemWidgetV2()

/** A title with an optional button on its right. */
class ListItemWidgetHeader(val title: String, val bold: Boolean, val buttonTitle: String?, val onButtonClick: () -> Unit) :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId get() = R.layout.widget_header
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            // The typeface is set in both cases, so a reused row doesn't stay bold.
            findViewById<TextView>(R.id.title).apply { text = title; setTypeface(null, if (bold) Typeface.BOLD else Typeface.NORMAL) }
            findViewById<Button>(R.id.button).apply {
                text = buttonTitle
                // Only null hides the button; an empty title still shows it.
                visibility = if (buttonTitle == null) View.GONE else View.VISIBLE
                // The listener is set even while the button is hidden.
                setOnClickListener { onButtonClick() }
            }
        }
    }
}

/**
 * Every change, including to empty text, goes straight to onTextChange; the widget's id is
 * "search".
 */
class SearchWidget(onTextChange: (String) -> Unit, val color: Int) : EditTextWidget("search", "Hledat", delegate = object : IEditTextDelegate {
    override fun afterTextChanged(text: String, valid: Boolean) = onTextChange(text)
}) {
    override fun bind(holder: DynamicViewHolder) {
        // super.bind restores the value, hint and watcher; only the tint is added here.
        super.bind(holder)
        (holder.itemView as EditText).backgroundTintList = ColorStateList.valueOf(color)
    }
}

interface IChipsDelegate {
    /**
     * Gets the key of the tapped chip. The widget does not remove it itself, so the delegate
     * changes list and has the row bound again.
     */
    fun beforeChipsClosed(text: String, w: ChipsWidget)
}

/** The chosen filter keys as chips, shown by their [labels]; a tap on a chip closes it. */
class ChipsWidget(val list: MutableList<String>?, val labels: Map<String, String>?, val delegate: IChipsDelegate?) :
    MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    override val viewLayoutId get() = R.layout.widget_chips
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView as LinearLayout) {
            // Old chips are removed first; otherwise a reused layout would keep the chips from its
            // last bind as well.
            removeAllViews()
            list?.forEach { key ->
                addView(TextView(context).apply {
                    // A key with no label shows as itself, e.g. key "x" with no entry shows "x
                    // ✕".
                    text = "${labels?.get(key) ?: key}  ✕"
                    setPadding(getDp(12), getDp(6), getDp(12), getDp(6))
                    setBackgroundColor(etColor(R.color.primaryEtColor))
                    setTextColor(etColor(R.color.white))
                    // Hands back the key, not the label.
                    setOnClickListener { delegate?.beforeChipsClosed(key, this@ChipsWidget) }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = getDp(8) })
            }
        }
    }
}

interface IImagePicker2Delegate {
    fun photoChanged(path: String?, thumbnailPath: String?)
}

/**
 * A photo of the form: uploaded ([imageUrl]) or picked on this device ([path]); a tap removes it
 * through [delegate]. Without either, the widget that adds a photo.
 */
class ImagePickWidget2(val imageUrl: String? = null, val path: String? = null) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var delegate: IImagePicker2Delegate? = null

    override val viewLayoutId get() = R.layout.widget_list_item
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            // The adapter has already set the row's listener from onClickListener; a delegate
            // replaces it, so a tap reports photoChanged(null, null).
            delegate?.let { d -> setOnClickListener { d.photoChanged(null, null) } }
            // The add title when neither source is set, the remove title otherwise.
            findViewById<TextView>(R.id.title).text = if (imageUrl == null && path == null) "Přidat fotku" else "Odebrat fotku"
            findViewById<TextView>(R.id.subtitle).text = imageUrl ?: path
            // Only a local file is decoded. An uploaded photo gets no bitmap, and the null clears
            // the old image; decodeFile gives null for a file it can't read.
            findViewById<ImageView>(R.id.icon).setImageBitmap(path?.let { BitmapFactory.decodeFile(it) })
        }
    }
}

/** A dashboard tile of [section]; the subclasses draw it. */
open class BasicDashboardWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var icon = Icon()
    /**
     * lateinit, so bind throws if section is not set first.
     */
    lateinit var section: SectionBrief
    var bubbleCount: Int? = null
    var computedWidth = 0f
    var columns = 1
    var backgroundBitmap: Bitmap? = null

    override val viewLayoutId get() = R.layout.widget_list_item
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.title).text = section.title
            // A count of zero or null leaves the subtitle empty; 3 shows "3".
            findViewById<TextView>(R.id.subtitle).text = bubbleCount?.takeIf { it != 0 }?.toString()
            findViewById<ImageView>(R.id.icon).setImageDrawable(icon.drawable)
        }
    }
}

/**
 * The tiles for dashboardTileType 1 to 3; bind here draws them like the base tile.
 */
class DashboardWidgetV3 : BasicDashboardWidget()
class DashboardWidgetV4 : BasicDashboardWidget()
class DashboardWidgetV5 : BasicDashboardWidget()
