/*
 * Collects small helpers on the global appContext: starting intents, colours and drawables from
 * resources, dp and sp conversion, text normalising and checks, date formatting, bitmap shadows
 * and dialogs. appContext must be set before any helper that reads it runs. The unit conversions
 * read the system display metrics, not a context.
 */
package cz.jalmevel.et_kutils

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * lateinit, so reading it before it is set throws UninitializedPropertyAccessException.
 */
lateinit var appContext: Context

/** Starts the intent; a missing activity is ignored. */
fun startSafe(context: Context, intent: Intent) {
    try {
        // NEW_TASK lets a non-activity context such as appContext start an activity; the flag is
        // added to the given intent itself.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
    }
}

object IntentUtils {
    /**
     * Qualified with the package, because the bare name would call this method itself.
     */
    fun startSafe(context: Context, intent: Intent) = cz.jalmevel.et_kutils.startSafe(context, intent)

    fun browseURL(url: String, toBeChooser: Boolean = false): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).let { if (toBeChooser) Intent.createChooser(it, null) else it }

    fun callPhoneNumber(number: String) = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
}

object ChromeTabUtils {
    fun launch(url: String, color: Int) {
        val intent = CustomTabsIntent.Builder().setToolbarColor(color).build().intent
        startSafe(appContext, intent.setData(Uri.parse(url)))
    }
}

object DevPrefs {
    var dev = false

    /**
     * and is an infix call, which binds tighter than !=, so the mask is applied before the
     * comparison.
     */
    fun isDevOrDebug() = dev || appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}

object Defaults {
    /**
     * Computed once, when Defaults is first used, from the density at that time.
     */
    val paddingLeft = getDp(16)
}

/**
 * alpha must be within 0 to 255, or setAlphaComponent throws.
 */
fun Int.withAlpha(alpha: Int) = androidx.core.graphics.ColorUtils.setAlphaComponent(this, alpha)

fun Context.getETColor(id: Int) = ContextCompat.getColor(this, id)
/**
 * The JvmName keeps this from clashing on the JVM with the extension above, which has the same
 * parameters.
 */
@JvmName("getETColorOf")
fun getETColor(context: Context, id: Int) = context.getETColor(id)
fun getETDrawable(context: Context, id: Int) = ContextCompat.getDrawable(context, id)
fun etColor(id: Int) = appContext.getETColor(id)
fun View.color(id: Int) = context.getETColor(id)

/**
 * mutate gives this drawable its own state, so the tint doesn't reach other uses of the same
 * resource.
 */
fun etDrawable(id: Int, tint: Int?): Drawable? = getETDrawable(appContext, id)?.mutate()?.also { d ->
    tint?.let { DrawableCompat.setTint(d, it) }
}

/**
 * Truncates: 1 dp at density 2.625 gives 2 px, and anything under 1 px gives 0.
 */
fun getDp(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).toInt()
@JvmName("toDp")
fun Int.getDp() = getDp(this)
/**
 * Gives px as a Float, the unit TextWidget.textSize expects.
 */
fun getSp(sp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)

/** Runs [block] only when both values are present. */
fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = if (a != null && b != null) block(a, b) else null

/** Strips diacritics: "Žluťoučký" gives "Zlutoucky". */
fun normalize(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "")

object ValidatorUtil {
    fun isEmailValid(email: String) = Patterns.EMAIL_ADDRESS.matcher(email).matches()
    // The whole string must be 9 to 16 digits or spaces after an optional plus, with spaces
    // counted, so "123 456 789" (11 characters) passes.
    fun isPhoneValid(phone: String) = Regex("\\+?[0-9 ]{9,16}").matches(phone)
}

object FormatterUtils {
    const val FMT_DD_M_YYYY = "d.M.yyyy"
    const val FMT_D_M_YYYY_HH_MM = "d.M.yyyy HH:mm"
}

fun String.toDate(fmt: String): Date? = try {
    // A new format on each call; text that doesn't fit gives null. It is lenient, so a day past
    // the month's end rolls into the next month.
    SimpleDateFormat(fmt, Locale.getDefault()).parse(this)
} catch (e: Exception) {
    null
}

fun Date.toString(fmt: String): String = SimpleDateFormat(fmt, Locale.getDefault()).format(this)

object ColorsUtils {
    // Adds a missing '#', so "FF0000" becomes "#FF0000"; parseColor throws
    // IllegalArgumentException for text it can't read.
    fun colorFromRGB(hex: String) = Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
}

object BitmapUtils {
    /** Draws [bitmap] over its own blurred shadow, [size] px wide on each side. */
    fun doShadow(bitmap: Bitmap, size: Int): Bitmap {
        // Grows by size on every side, to leave room for the blur.
        val out = Bitmap.createBitmap(bitmap.width + 2 * size, bitmap.height + 2 * size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // extractAlpha draws the alpha channel through the blur filter; the offset it could report
        // is not requested.
        val shadow = bitmap.extractAlpha(Paint().apply { maskFilter = BlurMaskFilter(size.toFloat(), BlurMaskFilter.Blur.NORMAL) }, null)
        // The shadow is drawn at (0, size) and the picture over it at (size, size); the paint
        // colour turns the alpha mask black at alpha 0x66 of 0xFF.
        canvas.drawBitmap(shadow, 0f, size.toFloat(), Paint().apply { color = 0x66000000 })
        canvas.drawBitmap(bitmap, size.toFloat(), size.toFloat(), null)
        return out
    }
}

object DrawableUtils {
    /**
     * With a null mask, the ripple is clipped to the drawable's content.
     */
    fun getRippleDrawable(color: Int, drawable: Drawable) = RippleDrawable(ColorStateList.valueOf(color), drawable, null)
}

object DisplayUtils {
    /**
     * The inverse of getDp, without truncation.
     */
    fun pxToDp(px: Float) = px / Resources.getSystem().displayMetrics.density
}

fun Context.showOkDialog(title: String, msg: String) {
    AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(android.R.string.ok, null).show()
}

fun Context.showOkCancelDialog(title: String, msg: String, ok: ((DialogInterface, Int) -> Unit)?,
                               cancel: ((DialogInterface, Int) -> Unit)?, okTitle: String = getString(android.R.string.ok)) {
    // A null callback leaves that button without a listener; a tap still closes the dialog.
    AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton(okTitle, ok?.let { DialogInterface.OnClickListener(it) })
        .setNegativeButton(android.R.string.cancel, cancel?.let { DialogInterface.OnClickListener(it) }).show()
}
