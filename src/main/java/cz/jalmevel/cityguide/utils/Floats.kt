/*
 * Reads float resource values through the app context, resolving references.
 */
package cz.jalmevel.cityguide.utils

import android.util.TypedValue
import cz.jalmevel.et_kutils.appContext

/** Float dimens: Floats[R.dimen.x]. */
object Floats {
    operator fun get(id: Int) = TypedValue().also { appContext.resources.getValue(id, it, true) }.float
}
