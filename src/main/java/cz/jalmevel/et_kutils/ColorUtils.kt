/*
 * Resolves a theme attribute to a color integer, either reading the resolved data directly or,
 * when an alpha is given, loading the attribute's color resource.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat

@ColorInt
fun Context.getThemeColor(@AttrRes attr: Int, alpha: Float? = null): Int {
    val value = TypedValue()
    theme.resolveAttribute(attr, value, true)
    return if (alpha != null) {
        // An alpha of 0.5 scales to 127.5 and truncates to 127.
        ContextCompat.getColor(this, value.resourceId).withAlpha((alpha * 255).toInt())
    } else {
        println("XXXX color: ${value.type}")
        value.data
    }
}
