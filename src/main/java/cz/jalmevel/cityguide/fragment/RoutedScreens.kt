/*
 * Declares screen fragments as plain Fragment subclasses that carry only the arguments they are
 * opened with. Those that take a section store it under SectionWidgetFragment's key, so code
 * reading BUNDLE_KEY_SECTION finds it exactly as it does in the widget screens. VideoFragment and
 * SectionMapFragment use keys of their own. The private with helper fills the arguments through
 * bundleOf and returns the same fragment, so it can end a newInstance expression.
 */
package cz.jalmevel.cityguide.fragment

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.model.SectionBrief

/*
 * Screens of the app that SchemeHandler routes to and that this source does not hold: each keeps
 * only the arguments it is opened with.
 */

private fun <T : Fragment> T.with(vararg args: Pair<String, Any?>) = apply { arguments = bundleOf(*args) }

/**
 * Using the shared key puts a section exactly where SectionWidgetFragment.section reads it.
 */
private const val SECTION = SectionWidgetFragment.BUNDLE_KEY_SECTION

/**
 * These screens take no arguments and keep the public no-argument constructor that reflection in
 * getFragmentX and fragment restoration both need.
 */
class AboutFragment : Fragment()
class DebugHtmlFragment : Fragment()
class DeeplinkDemoFragment : Fragment()
class DefectsListFragment : Fragment()
class EventFragment : Fragment()
class PinpointFragment : Fragment()
class SMSRegistrationFragment : Fragment()
class SearchListFragment : Fragment()
class SettingsFragment : Fragment()

class AdvancedMapFragment : Fragment() {
    /**
     * The section goes into the bundle as a Serializable, the same form it is read back in through
     * getSerializable.
     */
    companion object { fun newInstance(section: SectionBrief) = AdvancedMapFragment().with(SECTION to section) }
}

class BlockCleaningFragment : Fragment() {
    companion object { fun newInstance(section: SectionBrief) = BlockCleaningFragment().with(SECTION to section) }
}

class FeelingMapFragment : Fragment() {
    companion object { fun newInstance(section: SectionBrief) = FeelingMapFragment().with(SECTION to section) }
}

class NewEventsFragment : Fragment() {
    companion object { fun newInstance(section: SectionBrief) = NewEventsFragment().with(SECTION to section) }
}

class PureBlockFragment : Fragment() {
    companion object { fun newInstance(section: SectionBrief) = PureBlockFragment().with(SECTION to section) }
}

class VideoFragment : Fragment() {
    /**
     * A null url is still stored under "url".
     */
    companion object { fun newInstance(url: String?) = VideoFragment().with("url" to url) }
}

class SectionMapFragment : Fragment() {
    companion object {
        /**
         * The three map paths default to null and customEditorMap defaults to false. All six
         * values go into the bundle, nulls included.
         */
        fun newInstance(guid: Long?, title: String, containersMapPath: String?, cleaningMapPath: String? = null,
                        mhdMapPath: String? = null, customEditorMap: Boolean = false) = SectionMapFragment().with(
            "guid" to guid, "title" to title, "containersMapPath" to containersMapPath, "cleaningMapPath" to cleaningMapPath,
            "mhdMapPath" to mhdMapPath, "customEditorMap" to customEditorMap)
    }
}
