/* What a run and the tests read off the app's screen under Robolectric. */
package cz.jalmevel.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for at most 10 s of the background's work. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("Timed out")
}

/** The texts of the shown TextViews (and their hints where empty), in layout order. */
fun texts(view: View): List<String> = when {
    !view.isShown -> listOf()
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    view is TextView -> listOfNotNull((view.text?.takeIf { it.isNotEmpty() } ?: view.hint)?.toString())
    else -> listOf()
}

fun View.findByText(text: String): View? = when {
    !isShown -> null
    this is TextView && (this.text.ifEmpty { hint }?.toString() == text) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findByText(text) }
    else -> null
}

/** Taps what shows [text] (its row, in a list), or the action bar item of that title. */
fun View.tapRow(text: String) {
    val found = findByText(text) ?: ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()
        ?: throw AssertionError("No $text in ${texts(this)}")
    var row = found
    while (row.parent is View && row.parent !is RecyclerView) row = row.parent as View
    (if (row.parent is RecyclerView) row else found).performClick()
}
