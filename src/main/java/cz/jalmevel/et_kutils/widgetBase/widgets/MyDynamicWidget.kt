/*
 * Base of every list widget. A widget names its layout and binds its state into a view the adapter
 * inflated for it, which may have shown another widget before. Spacing, height and click are plain
 * fields the adapter applies before bind. EditTextWidget keeps its value in the widget rather than
 * in the view, so the text survives the recycling of rows.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.R

abstract class MyDynamicWidget {
    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Also serves as the adapter's view type.
     */
    abstract val viewLayoutId: Int
    abstract fun bind(holder: DynamicViewHolder)

    /**
     * open, so EditTextWidget can take it as a constructor property.
     */
    open var idString: String? = null
    var paddingLeftPx = 0
    var paddingTopPx = 0
    var paddingRightPx = 0
    var paddingBottomPx = 0
    var marginLeftPx = 0
    var marginTopPx = 0
    var marginRightPx = 0
    var marginBottomPx = 0
    /**
     * Null keeps the height from the layout params.
     */
    var heightPx: Int? = null

    var onClickListener: View.OnClickListener? = null
        /**
         * Set only through setOnClickListener.
         */
        private set

    fun setOnClickListener(listener: (View) -> Unit) {
        onClickListener = View.OnClickListener(listener)
    }
}

abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> : MyDynamicWidget()

/** Empty room of [heightPx]. */
class SpaceWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * The text is cleared, so the row is blank and its height comes from heightPx.
     */
    override val viewLayoutId get() = R.layout.kutils_text
    override fun bind(holder: DynamicViewHolder) {
        (holder.itemView as TextView).text = null
    }
}

open class TextWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    var text: CharSequence? = null
    var textColor: Int? = null
    /** In px, as getSp gives it. */
    var textSize: Float? = null
    /** A Typeface style: 1 is bold. */
    var typeface = Typeface.NORMAL
    var gravity: Int? = null

    override val viewLayoutId get() = R.layout.kutils_text
    override fun bind(holder: DynamicViewHolder) {
        with(holder.itemView as TextView) {
            text = this@TextWidget.text
            // Optional styling is applied only when set; the typeface is set every time.
            this@TextWidget.textColor?.let { setTextColor(it) }
            // COMPLEX_UNIT_PX, so the px value from getSp isn't scaled a second time.
            this@TextWidget.textSize?.let { setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
            setTypeface(null, this@TextWidget.typeface)
            this@TextWidget.gravity?.let { gravity = it }
        }
    }
}

interface IEditTextDelegate {
    fun afterTextChanged(text: String, valid: Boolean)
}

/** A text field; [validator] gives the error text of a bad value, or null. */
open class EditTextWidget(override var idString: String?, var hint: String? = null, var inputType: Int? = null,
                     var validator: ((String) -> String?)? = null, var delegate: IEditTextDelegate? = null) :
    MyDynamicWidget() {
    var value = ""
        /**
         * Changed only by setTextValue and by typing in the bound field.
         */
        private set
    /**
     * Worked out from value on each read; null when there is no validator.
     */
    val error get() = validator?.invoke(value)

    fun setTextValue(text: String?) {
        // Null becomes "", so value is never null.
        value = text ?: ""
    }

    override val viewLayoutId get() = R.layout.kutils_edit_text
    override fun bind(holder: DynamicViewHolder) {
        // The watcher is kept in the view's tag so the next bind can remove it; without that, a
        // reused field would keep writing into an earlier widget.
        with(holder.itemView as EditText) {
            (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
            hint = this@EditTextWidget.hint
            this@EditTextWidget.inputType?.let { inputType = it }
            // A widget with a click listener doesn't take focus, so a tap runs the listener
            // instead of opening the keyboard.
            onClickListener?.let { isFocusable = false }
            // setText runs before the new watcher is added, so restoring the value doesn't reach
            // the delegate.
            setText(value)
            setError(this@EditTextWidget.error)
            tag = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // value changes on every edit, and the delegate gets the text along with
                    // whether the validator accepted it.
                    value = s.toString()
                    setError(this@EditTextWidget.error)
                    delegate?.afterTextChanged(value, this@EditTextWidget.error == null)
                }
            }
            addTextChangedListener(tag as TextWatcher)
        }
    }
}
