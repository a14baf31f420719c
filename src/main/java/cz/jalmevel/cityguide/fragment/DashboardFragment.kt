/*
 * Fills a grid of tiles. A parent section supplies its children directly; on the home screen the
 * database is loaded first in the view's coroutine scope. DashboardLayoutUtils chooses the column
 * count and tile sizes, and builds one widget per section, each given the navigator.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Home: the city's root sections as tiles. Given a section under BUNDLE_KEY_SECTION, its child
 * sections instead.
 */
class DashboardFragment : SectionWidgetFragment() {

    override fun showData() {
        val parent = arguments?.getSerializable(BUNDLE_KEY_SECTION) as? SectionBrief
        // The children already travel with the section, so nothing is loaded, and null children
        // give an empty grid.
        if (parent != null) return showSections(parent.children ?: listOf())
        w.showLoading()
        // The coroutine is tied to the view lifecycle, so leaving the screen cancels the load.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                showSections(CityguideClient.loadDatabase().sections ?: listOf())
            } catch (e: Exception) {
                Timber.e(e, "Database not loaded")
                // On failure, the list holds a single message widget instead of tiles.
                w.adapter?.updateData(MyDynamicWidgetListModel().apply { add(W.baseTextWidget("Data se nepodařilo načíst.")) })
            }
            // This runs after both the success and the failure branch.
            w.hideLoading()
        }
    }

    private fun showSections(sections: List<SectionBrief>) {
        val layout = DashboardLayoutUtils()
        val columns = layout.numberOfColumns()
        val width = layout.tileWidth(columns)
        // The width is truncated to whole pixels before the height is derived from it, and padding
        // is then added above and below. For example, a width of 180.6 gives tileHeight(180) + 2 *
        // padding.
        val height = layout.tileHeight(width.toInt()) + 2 * layout.padding
        // The layout manager is set on every call, so the column count always matches the current
        // layout.
        w.recyclerView?.layoutManager = GridLayoutManager(context, columns)
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            sections.forEach {
                add(layout.getWidget(it, navigator, columns, width).apply { heightPx = height })
            }
        })
    }
}
