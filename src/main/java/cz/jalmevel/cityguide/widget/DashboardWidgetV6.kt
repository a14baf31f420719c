/*
 * Binds one dashboard tile: its icon, a title whose text size scales with the tile's width, and a
 * background cut to the shape of a drawable resource. vecBitmap renders that shape at the
 * background's size, maskBmp keeps the background only inside it, and an optional shadow is added
 * after. A count bubble is placed by two guidelines, and a ripple wraps the background when a
 * click listener is set.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.graphics.drawable.toBitmap
import androidx.core.graphics.drawable.toDrawable

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.utils.Floats
import cz.jalmevel.et_kutils.BitmapUtils
import cz.jalmevel.et_kutils.DisplayUtils
import cz.jalmevel.et_kutils.DrawableUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.color
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

class DashboardWidgetV6 : BasicDashboardWidget(){

    override val viewLayoutId: Int get() = R.layout.widget_dashboard7

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        with(holder.itemView){
            findViewById<AppCompatImageView>(R.id.iconAppCompactImageView).setImageDrawable(icon.drawable)

            // Usable width is computedWidth minus the container's left and right margins, each
            // taken as 0 when its layout params carry no margins; for example, 300 px with 8 px
            // margins gives 284 px.
            val widgetWidth = computedWidth - (((findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0)  + ((findViewById<ConstraintLayout>(R.id.containerCoordinatorLayout).layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0) )
            // Text size grows linearly with width in dp: if that width is 142 dp and the constant
            // is 0.1, the title gets 14.2 dp, which is why DIP is the unit below.
            val textSize = Floats[R.dimen.text_tile_constant] * DisplayUtils.pxToDp(widgetWidth)

            findViewById<TextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize)

            findViewById<TextView>(R.id.textView).text = section.title
            findViewById<TextView>(R.id.textView).setTextColor(color(R.color.white))

            // Without a preset backgroundBitmap, the configured tile icon is rasterized, and the
            // mask is rendered at exactly this size so the two line up pixel for pixel.
            val backgroundBitmap = backgroundBitmap ?: Icon(c.tileBackgroundIconUrl).drawable.toBitmap()
            var maskedBackgroundBitmap = maskBmp(backgroundBitmap, vecBitmap(R.drawable.icon_oval_square_00, backgroundBitmap.width, backgroundBitmap.height))
            // A shadow size of zero or less leaves the bitmap without a shadow.
            if(c.tileBackgroundShadowSize > 0) maskedBackgroundBitmap = BitmapUtils.doShadow(maskedBackgroundBitmap, c.tileBackgroundShadowSize)

            findViewById<AppCompatImageView>(R.id.imageTileBg).setBackgroundColor(Color.TRANSPARENT)
            findViewById<Guideline>(R.id.xGuideline).setGuidelinePercent(c.bubbleXPercent)
            findViewById<Guideline>(R.id.yGuideline).setGuidelinePercent(c.bubbleYPercent)

            // Only a non-null, nonzero count shows the bubble; null and zero hide it explicitly,
            // so a reused view does not keep an earlier count.
            bubbleCount?.let {

                if(it != 0){
                    with(findViewById<TextView>(R.id.textBubble)) {
                        visibility = View.VISIBLE
                        with (GradientDrawable()) {
                            shape = GradientDrawable.OVAL
                            setColor(color(R.color.primaryEtColor))
                            background = this
                        }
                        text = it.toString()
                    }
                }
                else{
                    findViewById<TextView>(R.id.textBubble).visibility = View.GONE
                }

            } ?: run {
                findViewById<TextView>(R.id.textBubble).visibility = View.GONE
            }

            onClickListener?.let {
                findViewById<AppCompatImageView>(R.id.imageTileBg).background = DrawableUtils.getRippleDrawable(
                    getETColor(appContext, cz.jalmevel.et_kutils.R.color.ripple),
                    maskedBackgroundBitmap.toDrawable(appContext.resources)
                )

                // Inside with(holder.itemView) this clears the item view's foreground; the
                // foreground setter exists only from API 23, hence the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    foreground = null
            } ?: run {
                findViewById<AppCompatImageView>(R.id.imageTileBg).background = maskedBackgroundBitmap.toDrawable(appContext.resources)
            }
        }
    }

    /**
     * The mask is drawn first, then SRC_IN keeps each source pixel only where the mask has alpha,
     * scaled by that alpha, so a fully transparent mask pixel gives a transparent result. The mask
     * is drawn unscaled at 0,0, so it must match the source's size.
     */
    fun maskBmp(source: Bitmap, mask: Bitmap): Bitmap {
        val dest = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(dest)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Draw mask
        canvas.drawBitmap(mask, 0f, 0f, paint)

        // Draw the icon on top
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, 0f, 0f, paint)
        paint.xfermode = null

        return dest
    }

    /**
     * Stretches the drawable to w by h on a new transparent bitmap; if the resource yields null,
     * the bitmap stays fully transparent.
     */
    fun vecBitmap(@DrawableRes drawableRes: Int, w: Int, h: Int): Bitmap {
        val drawable = getETDrawable(appContext, drawableRes)
        val canvas = Canvas()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        drawable?.setBounds(0, 0, w, h)
        drawable?.draw(canvas)
        return bitmap
    }
}
