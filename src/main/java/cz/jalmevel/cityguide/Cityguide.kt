package cz.jalmevel.cityguide

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.config.Config
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.appContext
import java.util.Locale

/** The city's configuration, set by the Application. */
lateinit var c: Config

data class ParsedUrl(val orig: String, val scheme: String?, val authority: String?, val params: UrlQuerySanitizer)

/**
 * Fragments reach this by casting their activity, as navigator in BaseDynamicWidgetFragmentV2
 * does.
 */
interface NavigationController {
    fun navigate(section: SectionBrief)
    fun navigate(url: String?)
    fun navigateToEditorItemFragment(type: ItemType, slug: String, categories: HashMap<String, String>?)
    fun navigateToEditorItemFragment(item: EditorItem, categories: HashMap<String, String>?)
}

object FilterPrefs {
    val locale: Locale = Locale("cs", "CZ")
}

/** A new instance of the fragment class that [stringRes] names, with [args]. */
fun getFragmentX(context: Context, stringRes: Int, args: Bundle? = null): Fragment =
    (Class.forName(context.getString(stringRes)).getDeclaredConstructor().newInstance() as Fragment).apply { arguments = args }

/** Opens the loaded section with [guid], else [url]; navigation runs on the main thread. */
fun handleLinkBlock(guid: Long, url: String, navigator: NavigationController) {
    // A null database or an unknown guid both leave section null, so the url is used instead.
    val section = CityguideClient.database?.findSection(guid)
    // Posting keeps the fragment transaction on the main thread even when the caller runs on
    // another thread.
    Handler(Looper.getMainLooper()).post {
        if (section != null) navigator.navigate(section) else navigator.navigate(url)
    }
}

/**
 * An icon from [url]: "assets://name?tint=RRGGBB" loads assets/name.png, tinted by [tint] or the url's
 * tint. Other urls (remote images are not fetched) and no url give an empty drawable.
 */
class Icon(val url: String? = null, val tint: Int? = null) {
    /**
     * The getter gets its own JVM name because the default name, getDrawable, would clash with the
     * function below.
     */
    @get:JvmName("drawableValue")
    val drawable: Drawable get() = getDrawable()

    fun getDrawable(): Drawable {
        val uri = url?.let { Uri.parse(it) }
        // A null url, or any scheme other than assets, ends here with a transparent drawable.
        if (uri?.scheme != "assets") return ColorDrawable(Color.TRANSPARENT)
        val bitmap = appContext.assets.open("${uri.host}.png").use { BitmapFactory.decodeStream(it) }
        // The tint argument wins over the url's parameter. With neither, color is null and the
        // bitmap is used as decoded.
        val color = tint ?: uri.getQueryParameter("tint")?.let { ColorsUtils.colorFromRGB(it) }
        // drawn tinted into the bitmap, so that the bitmap taken from the drawable keeps the colour
        val tinted = color?.let { Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888) }?.also {
            // SRC_IN keeps each pixel's alpha from the icon and takes its colour from the tint, so
            // the shape survives in a single colour.
            Canvas(it).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
        }
        return BitmapDrawable(appContext.resources, tinted ?: bitmap)
    }
}
