/*
 * Hosts every screen in android.R.id.content and serves as the NavigationController that fragments
 * call. A url is parsed by SchemeHandler, may need confirming in a leave dialog, and is then
 * either handled as a special action or turned into a section fragment. That fragment replaces the
 * current one on the back stack. Fragments also call back here to colour and title the action bar
 * and to toggle fullscreen.
 */
package cz.jalmevel.cityguide

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.et_kutils.showOkCancelDialog

/** The app's only activity: one fragment container under the action bar. */
class MainActivity : AppCompatActivity(), NavigationController {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Home is added only on a fresh start. After recreation the fragment manager restores the
        // current fragment, and adding home again would put a second one on top.
        if (savedInstanceState == null) {
            // Home is the root, so it stays off the back stack, and pressing back from it leaves
            // the activity.
            show(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://home")), false)
        }
    }

    private fun show(fragment: Fragment?, addToBackStack: Boolean = true) {
        // When the router returns null, nothing is committed and the current screen stays.
        fragment ?: return
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).apply {
            if (addToBackStack) addToBackStack(null)
        }.commit()
    }

    /**
     * The section itself is passed along, so its fragment is built from the object rather than
     * from the url alone.
     */
    override fun navigate(section: SectionBrief) = navigate(section.url, section)

    override fun navigate(url: String?) = navigate(url, null)

    private fun navigate(url: String?, section: SectionBrief?) {
        // A failed parse becomes a null ParsedUrl, which is still handed to SchemeHandler below.
        val parsed = try {
            SchemeHandler.parseUrl(url)
        } catch (e: Exception) {
            null
        }
        // The steps are deferred in a lambda so they can run either immediately or from the
        // dialog's confirm button.
        val open = {
            if (!SchemeHandler.handleSpecials(parsed, this)) {
                show(if (section != null) SchemeHandler.getSectionFragment(section) else SchemeHandler.getSectionFragment(parsedUrl = parsed))
            }
        }
        if (SchemeHandler.shouldShowLeaveDialog(parsed)) {
            // Cancel has no listener, so declining leaves the current screen in place.
            showOkCancelDialog("Opustit aplikaci", "Odkaz se otevře mimo aplikaci.", { _, _ -> open() }, null, "Pokračovat")
        } else {
            open()
        }
    }

    override fun navigateToEditorItemFragment(type: ItemType, slug: String, categories: HashMap<String, String>?) =
        show(EditorItemFragment.newInstance(slug, categories, null))

    override fun navigateToEditorItemFragment(item: EditorItem, categories: HashMap<String, String>?) =
        show(EditorItemFragment.newInstance(item.slug, categories, item))

    fun showToolbar(color: Int, title: String, back: Boolean) {
        supportActionBar?.apply {
            setBackgroundDrawable(ColorDrawable(color))
            // An empty title falls back to the activity's own title.
            this.title = title.ifEmpty { this@MainActivity.title }
            // The up arrow shown here is turned into a back press by onSupportNavigateUp.
            setDisplayHomeAsUpEnabled(back)
        }
    }

    fun hideStatusBar(hide: Boolean) {
        if (hide) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** This activity has no bottom navigation, so there is nothing to show or hide. */
    fun handleBottomNavigation(show: Boolean) {}

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves exactly like the back key. It pops the fragment back stack, or finishes the
        // activity when home is showing.
        onBackPressed()
        return true
    }
}
