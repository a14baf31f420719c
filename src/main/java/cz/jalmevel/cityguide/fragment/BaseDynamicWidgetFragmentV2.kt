/*
 * Base for the widget-list screens. The view comes from w, and once it exists the fragment styles
 * the action bar through MainActivity and calls showData, which subclasses override to fill w's
 * adapter. The options menu is captured when it is created, so subclasses can add items later
 * through createMenuItem. SectionWidgetFragment adds a section read from its arguments and takes
 * its title from that section unless a title is set.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.widgetBase.DynamicWidgetList

/** A screen that shows a list of widgets. */
open class BaseDynamicWidgetFragmentV2(val liveData: Boolean = true) : Fragment() {
    /**
     * w belongs to the fragment, so it outlives view recreation, and onCreateView asks it for a
     * new view each time.
     */
    val w = DynamicWidgetList()
    open var sectionTitle = ""
    /**
     * The getter is renamed on the JVM so it does not clash with the open getSectionColor()
     * function below.
     */
    @get:JvmName("sectionColorValue")
    var sectionColor = etColor(R.color.primaryEtColor)
    /**
     * This is null when there is no activity or the activity does not implement
     * NavigationController.
     */
    val navigator get() = activity as? NavigationController
    private var menu: Menu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is never invoked and createMenuItem has no menu
        // to add to.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = w.createView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This runs on every view creation, including a return from the back stack, so the toolbar
        // is restyled for this screen each time.
        prepareNavigation(requireActivity())
        showData()
    }

    /**
     * Subclasses override this, rather than the field, when the colour has to be computed.
     */
    open fun getSectionColor() = sectionColor

    /**
     * The up arrow shows only while the back stack has entries, so the home screen, which is never
     * added to it, gets none.
     */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(getSectionColor(), sectionTitle, activity.supportFragmentManager.backStackEntryCount > 0)
    }

    open fun showData() {}

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Until this runs, createMenuItem does nothing.
        this.menu = menu
    }

    fun createMenuItem(title: String, iconDrawable: Drawable, onClick: () -> Unit) {
        // Each call adds another item, so calling it twice with the same title adds a duplicate.
        menu?.add(title)?.setIcon(iconDrawable)?.setOnMenuItemClickListener { onClick(); true }
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }
}

/** A screen of a section, given under BUNDLE_KEY_SECTION. */
open class SectionWidgetFragment : BaseDynamicWidgetFragmentV2() {
    /**
     * This throws when the argument is missing or is not a SectionBrief, unlike sectionTitle
     * below, which falls back to an empty title.
     */
    val section get() = arguments?.getSerializable(BUNDLE_KEY_SECTION) as SectionBrief
    /**
     * A non-empty title set on the field wins. An empty one falls back to the section's title, and
     * then to empty.
     */
    override var sectionTitle = ""
        get() = field.ifEmpty { (arguments?.getSerializable(BUNDLE_KEY_SECTION) as? SectionBrief)?.title ?: "" }

    companion object {
        const val BUNDLE_KEY_SECTION = "BUNDLE_KEY_SECTION"
    }
}
