/*
 * Works out the dashboard grid from the screen size and builds its tile widgets. numberOfColumns
 * picks phone or tablet settings using isTablet, then uses tileWidth to find how many columns
 * still fit. tileHeight falls back from the preferred height to the given width, then to the
 * configured minimum. getWidget fills a widget chosen by getWidgetByType with the section,
 * padding, size and a click action. The settings are private mutable fields, and numberOfColumns
 * may overwrite preferredMinColumns.
 */
package cz.jalmevel.cityguide.utils

import android.content.res.Resources
import android.graphics.Bitmap
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.BasicDashboardWidget
import cz.jalmevel.cityguide.widget.DashboardWidgetV3
import cz.jalmevel.cityguide.widget.DashboardWidgetV4
import cz.jalmevel.cityguide.widget.DashboardWidgetV5
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

class DashboardLayoutUtils(
        /**
         * Padding v pixelech určuje i vzdálenosti mezi jednotlivými shortcuty
         */
        private var spacingPx: Int = Defaults.paddingLeft

) {

	/**
	 * Subtracts columns + 1 gaps, one on each side of every tile. Width 1080, spacing 20 and 3
	 * columns give (1080 − 80) / 3 ≈ 333.3.
	 */
	fun tileWidth(columns: Int) = (Resources.getSystem().displayMetrics.let { it.widthPixels - (columns + 1) * spacingPx }).toFloat() / columns

	/**
	 * Integer half of the spacing, used on all four sides of each tile. Spacing 15 gives 7.
	 */
	val padding = spacingPx / 2
	/**
	 * nastavení minim
	 */
	private var preferredMinColumns: Int? = 2
	private var preferredMaxColumns: Int? = 5
	private var preferredTileWidth: Int? = null
	private var preferredTileHeight: Int? = null


	private var preferrediPadMinColumns: Int? = 4
	/**
	 * Fields are set in the order they are declared, so this copies the value 4.
	 */
	private var preferrediPadMaxColumns: Int? = preferrediPadMinColumns
	private var preferrediPadTileWidth: Int? = null
	private var preferrediPadTileHeight: Int? = getDp(150)


	private var preferredTileMargin: Int? = null
	private var preferredTileSpacing: Int? = null
	private var preferrediPadTileMargin: Int? = null
	private var preferrediPadTileSpacing: Int? = null

	private val defaultMinColumns = 2
	private val minimalTileWidth: Int = getDp(c.dashboard.dashboardTileMinWidthDp)
	private val defaultTileHeight: Int = getDp(c.dashboard.dashboardTileMinHeightDp)

	fun isTablet(): Boolean {
		val displayMetrics = Resources.getSystem().displayMetrics

		// Converts each side from pixels to inches using its dpi. A 1080×1920 screen at 420 dpi
		// gives about 2.57 × 4.57 inches, a 5.24-inch diagonal, so it counts as a phone.
		val yInches = displayMetrics.heightPixels / displayMetrics.ydpi
		val xInches = displayMetrics.widthPixels / displayMetrics.xdpi
		val diag = Math.sqrt((xInches * xInches + yInches * yInches).toDouble())
		return diag >= 6.5
	}

	fun numberOfColumns(): Int {
		// pokud je maximum menší než minimum, minimum se nastaví na hodnotu maxima
		
		lets(preferredMaxColumns, preferredMinColumns) { maxC, minC ->
			if (maxC < minC) {
				// This changes the field itself, so later calls keep the lowered minimum.
				preferredMinColumns = maxC
			}
		}

		val isTablet = isTablet()
		System.out.print("\n\n\n\n\n\n\n--------------------")
		// With the starting values this is 2 or 4, never null, so the branch below is the one that
		// runs.
		val minCol = if (isTablet) preferrediPadMinColumns else preferredMinColumns
		return minCol?.let { min ->
			val tileWidth = if (isTablet) preferrediPadTileWidth else preferredTileWidth
			var columns = min
			val maxCol = if (isTablet) preferrediPadMaxColumns else preferredMaxColumns
			// Both preferred tile widths start as null, so this block is skipped unless they are
			// set.
			tileWidth?.let {
				columns += Math.floor((spacingPx.toFloat() / it).toDouble()).toInt()
				maxCol?.let { max -> columns = Math.min(min, max) }
			}

			maxCol?.let { max ->
				for (col in min..max) {
					// Counts up and keeps the last column count whose tiles are still wider than
					// minimalTileWidth. If none are, the count stays at the minimum. With width
					// 1080, spacing 20 and a 300 px minimum: 2 columns give 510, 3 give 333.3 and
					// 4 give 245, so the result is 3.
					if (this.tileWidth(col) > minimalTileWidth) {
						columns = col
					}
				}
			}
			columns
		} ?: let {
			(if (isTablet) preferrediPadMaxColumns else preferredMaxColumns)?.let { maxCol ->
				var columns = maxCol
				(if (isTablet) preferrediPadTileWidth else preferredTileWidth)?.let { maxWidth ->
					val difference = Math.floor((spacingPx.toFloat() / maxWidth).toDouble()).toInt()
					if (difference < 0) {
						System.out.print("    CHYBA: maximální počet sloupců s preferovanou šířkou dlažice převyšuje šířku obrazovky. Preferuji šířku dlažice a snižuji počet sloupců.")
						columns += difference
					}
				}
				columns
			} ?: defaultMinColumns
		}
	}

	fun tileHeight(tileWidthPx: Int?): Int {
		// On a tablet the starting preferred height is 150 dp, so that value is used. On a phone
		// the height falls back to the given width, making square tiles.
		return (if (isTablet()) preferrediPadTileHeight else preferredTileHeight) ?: tileWidthPx
		?: defaultTileHeight
	}

	fun getWidget(
			section: SectionBrief,
			navigator: NavigationController?,
			columns: Int,
			computedWidth: Float,
			bubbleCount: Int? = null,
			backgroundBitmap: Bitmap? = null,
			clickable: Boolean = true
	): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
		// The click listener is always set. It navigates only if clickable was true and a
		// navigator was given.
		return getWidgetByType().apply {
			this.icon = Icon(
					url = section.iconUrl,
					tint = if (c.dashboard.dashboardTileType == 1) null else getETColor(appContext, R.color.tileImageColor)
			)
			this.paddingLeftPx = padding
			this.paddingRightPx = padding
			this.paddingTopPx = padding
			this.paddingBottomPx = padding
			this.section = section
			this.bubbleCount = bubbleCount
			this.computedWidth = computedWidth
			this.columns = columns
			this.backgroundBitmap = backgroundBitmap
			setOnClickListener {
				if(clickable) {
					navigator?.navigate(section)
				}
			}
		}
	}

	fun getWidgetByType(): BasicDashboardWidget {
		// Types 2, 3 and 4 map to V4, V5 and V6. Any other value, including 1, gives V3.
		return when (c.dashboard.dashboardTileType) {
			2 -> DashboardWidgetV4()
			3 -> DashboardWidgetV5()
			4 -> DashboardWidgetV6()
			else -> DashboardWidgetV3()
		}
	}

}
