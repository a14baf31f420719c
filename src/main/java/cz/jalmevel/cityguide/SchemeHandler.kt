/*
 * Routes app links. parseUrl turns a raw url string into a ParsedUrl that holds the original
 * string, the scheme, the authority and a query-parameter sanitizer, and every other method
 * branches on that scheme and authority. Urls with the cityguide scheme trigger either an action
 * through handleSpecials (a phone call, launching another app, or resolving a link in the
 * background) or a fragment through getSectionFragment. Any other scheme is treated as an external
 * link, or, for sections, falls back to the general list fragment. All members sit in the
 * companion object and keep no state of their own, so they can be called in any order.
 */
package cz.jalmevel.cityguide

import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.AdvancedMapFragment
import cz.jalmevel.cityguide.fragment.BlockCleaningFragment
import cz.jalmevel.cityguide.fragment.DebugHtmlFragment
import cz.jalmevel.cityguide.fragment.DeeplinkDemoFragment
import cz.jalmevel.cityguide.fragment.DefectsListFragment
import cz.jalmevel.cityguide.fragment.EventFragment
import cz.jalmevel.cityguide.fragment.FeelingMapFragment
import cz.jalmevel.cityguide.fragment.EditorItemsListFragment
import cz.jalmevel.cityguide.fragment.NewEventsFragment
import cz.jalmevel.cityguide.fragment.PinpointFragment
import cz.jalmevel.cityguide.fragment.PureBlockFragment
import cz.jalmevel.cityguide.fragment.SMSRegistrationFragment
import cz.jalmevel.cityguide.fragment.SearchListFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.startSafe

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Handles the app's url schemes. Most cases return a [Fragment], some perform other actions.
 */
class SchemeHandler {

    /**
     * Callers use these as static helpers, e.g. SchemeHandler.parseUrl(url), without creating a
     * SchemeHandler.
     */
    companion object {

        /**
         * Returns [ParsedUrl] object, or null for an empty url. Throws exceptions when the url can't be parsed
         */
        fun parseUrl(url: String?): ParsedUrl? {
            // Both null and an empty string return null before any parsing, so getSectionFragment
            // treats them as no url rather than as an error.
            if (url.isNullOrEmpty()) return null
            val uri: URI
            // URI.create wraps the checked URISyntaxException in IllegalArgumentException, which
            // is the only failure caught here.
            try {
                uri = URI.create(url)
            } catch (e: IllegalArgumentException) {
                Timber.e("Invalid url: $url")
                // The generic Exception drops the original cause; getSectionFragment catches it
                // and falls back to the general list.
                throw Exception("Url couldnt be parsed")
            }
            // The sanitizer parses the same string again so that query parameters can be read by
            // name with getValue, which returns null for an absent parameter.
            val params = UrlQuerySanitizer()
            // No parameters are registered here, so without this flag every unregistered parameter
            // would be dropped and each getValue call would return null.
            params.allowUnregisteredParamaters = true
            // The default sanitizer of unregistered values turns spaces and other characters into
            // "_", so "+420%20485" would be dialled as "+420_485".
            params.unregisteredParameterValueSanitizer = UrlQuerySanitizer.getAllButNulLegal()
            params.parseUrl(url)

            return ParsedUrl(url, uri.scheme, uri.authority, params)
        }

        /**
         * Returns true if system should show the leave-system dialog. This happens if the link leads outside the app
         * (an external url or opening another app).
         */
        fun shouldShowLeaveDialog(url: ParsedUrl?) = c.useLeaveAppDialog && url != null && (url.scheme != "cityguide" || url.authority == "open")

        /**
         * Handles the url schemes that perform some action not related to fragments, and external links.
         *
         * Returns true if the [parsedUrl] is properly handled (or located as an external link), returns false otherwise
         */
        fun handleSpecials(parsedUrl: ParsedUrl?, navigator: NavigationController): Boolean {
            // A null url counts as not handled, so the caller can try another route.
            if (parsedUrl == null) return false
            when (parsedUrl.scheme) {
                // look for compatible known urls
                "cityguide" -> {
                    // get and evaluate url params, handle custom actions
                    when (parsedUrl.authority) {
                        "phone" -> handlePhone(parsedUrl.params)
                        "open" -> handleOpen(parsedUrl.params)
                        "link" -> handleLink(parsedUrl.params, navigator)
                        else -> return false
                    }
                }
                else -> {
                    // external links: social networks open in a chooser, the rest in a custom tab
                    when {
                        parsedUrl.authority?.contains("facebook") == true -> startSafe(appContext, IntentUtils.browseURL(parsedUrl.orig, toBeChooser = true))
                        parsedUrl.authority?.contains("youtube") == true -> startSafe(appContext, IntentUtils.browseURL(parsedUrl.orig, toBeChooser = true))
                        parsedUrl.authority?.contains("instagram") == true -> startSafe(appContext, IntentUtils.browseURL(parsedUrl.orig, toBeChooser = true))
                        else -> ChromeTabUtils.launch(parsedUrl.orig, appContext.getETColor(R.color.primaryEtColor))
                    }
                }
            }
            // Reached for every external url and every known cityguide action, even when the
            // action later fails.
            return true
        }

        /**
         * Returns new instance of fragment for the section, chosen by the section's url scheme.
         * Returns null when no fragment fits.
         */
        fun getSectionFragment(swcOrig: SectionBrief? = null, parsedUrl: ParsedUrl? = null): Fragment? {
            // The fragments below receive this clone, not swcOrig itself.
            val swc = swcOrig?.clone()
            // An explicit parsedUrl takes precedence. Otherwise the section's url is parsed, and a
            // null or empty url gives the general list fragment, or null when there is no section.
            val parsedUrl = parsedUrl ?: try { parseUrl(swc?.url) ?: return swc?.let { getGeneralListFragment(it) } } catch (e: Exception) {
                // malformed urls fall back to the general list
                return swc?.let { getGeneralListFragment(it) } }

            when (parsedUrl.scheme) {
                // look for compatible known urls
                "cityguide" -> {
                    // special, hardcoded classes
                    return when (parsedUrl.authority) {

                        "home" -> getFragmentX(appContext, R.string.dashboard_default_class)
                        "profile" -> getFragmentX(appContext, R.string.profile_default_class)

                        "mapbox" -> swc?.let { AdvancedMapFragment.newInstance(it) }

                        // hardcoded scheme classes
                        "video" -> VideoFragment.newInstance(parsedUrl.params.getValue("url"))
                        "search" -> SearchListFragment()
                        "about" -> AboutFragment()
                        "defects" -> DefectsListFragment()
                        "settings" -> SettingsFragment()
                        "debugTextBlocks" -> DebugHtmlFragment()
                        "addEvent" -> EventFragment()
                        "smsRegister" -> SMSRegistrationFragment()
                        "pureBlock" -> swc?.let { PureBlockFragment.newInstance(it) }
                        "demo_deeplink" -> DeeplinkDemoFragment()

                        // map sections
                        "containers" -> {
                            // Unlike parking and mhdPositions, containers needs a section and
                            // returns null without one.
                            swc?.let { SectionMapFragment.newInstance(guid = swc.guid, title = swc.title ?: "", containersMapPath = null) }
                        }
                        "parking" -> {
                            // Works without a section: guid becomes null and the title becomes an
                            // empty string.
                            SectionMapFragment.newInstance(guid = swc?.guid, title = swc?.title ?: "", containersMapPath = null,
                                cleaningMapPath = c.parkingUrl, customEditorMap = true)
                        }
                        "mhdPositions" -> {
                            SectionMapFragment.newInstance(guid = swc?.guid, title = swc?.title ?: "", containersMapPath = null,
                                mhdMapPath = c.mhdUrl, customEditorMap = true)
                        }

                        "section" -> {
                            // Both section and oldsurvey map to the plain general list.
                            swc?.let { getGeneralListFragment(it) }
                        }
                        "oldsurvey" -> {
                            swc?.let { getGeneralListFragment(it) }
                        }
                        "newevents" -> {
                            swc?.let { NewEventsFragment.newInstance(it) }
                        }
                        "feelingMap" -> {
                            swc?.let { FeelingMapFragment.newInstance(swc) }
                        }
                        "noticeboard" -> {
                            PinpointFragment()
                        }
                        "onlineEditorContent" -> {
                            // swc is passed even when it is null, so this newInstance takes a
                            // nullable section.
                            EditorItemsListFragment.newInstance(swc)
                        }
                        "blockCleaning", "survey" -> {
                            swc?.let { BlockCleaningFragment.newInstance(it) }
                        }
                        else -> {
                            // For an unknown authority, a present section falls back to the
                            // general list; with no section the result is null, and dev or debug
                            // builds also show a toast.
                            swc ?: run {
                                if (DevPrefs.isDevOrDebug()) Toast.makeText(appContext, "Sekce (${swc}, $parsedUrl) nebyla nalezena", Toast.LENGTH_SHORT).show()
                                return null
                            }
                            getGeneralListFragment(swc)
                        }
                    }
                }
                else -> {
                    // other schemes: show the section as a general list
                    swc ?: return null
                    // Non-cityguide urls attached to a section, e.g. https links, show that
                    // section as a general list.
                    return getGeneralListFragment(swc)
                }
            }
        }

        /**
         * The section is put into a Bundle under BUNDLE_KEY_SECTION and passed to getFragmentX
         * together with the class-name string resource, so the list fragment has to read that same
         * key.
         */
        fun getGeneralListFragment(swc: SectionBrief) = getFragmentX(appContext, R.string.list_default_class, Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", swc) })

        fun handlePhone(params: UrlQuerySanitizer) {
            try {
                // A missing number throws into the catch below, so the user sees the same toast as
                // for a failed call.
                val number = params.getValue("number") ?: throw Exception("Number parameter not found")
                IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(number))
            } catch (e: Exception) {
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_call_number), Toast.LENGTH_SHORT).show()
            }
        }

        fun handleOpen(params: UrlQuerySanitizer) {
            try {
                // A missing androidPackage parameter is also reported through the catch toast.
                val packageName = params.getValue("androidPackage") ?: throw Exception("AndroidPackage parameter not found")
                val intent = appContext.packageManager.getLaunchIntentForPackage(packageName)?.also {it.addCategory(Intent.CATEGORY_LAUNCHER)} ?: openAppStore(packageName)
                startSafe(appContext, intent)
            }catch (e: Exception){
                Toast.makeText(appContext, appContext.getString(R.string.failed_to_open_third_party_app), Toast.LENGTH_SHORT).show()
            }
        }

        private fun openAppStore(applicationId: String) = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=$applicationId")
            // NEW_TASK is required because the intent is started from the application context
            // rather than from an activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        fun handleLink(params: UrlQuerySanitizer, navigator: NavigationController) {
            // A missing or non-numeric guid becomes -1 and a missing url becomes "-1", so
            // handleLinkBlock always receives non-null values, e.g. guid=abc gives -1.
            val guid = params.getValue("guid")?.toLongOrNull() ?: -1
            val url = params.getValue("url") ?: "-1"
            // Runs on an IO thread in GlobalScope, so it is not tied to any screen's lifecycle and
            // this method returns before the link is resolved; navigator is then used from that
            // background coroutine.
            GlobalScope.launch(Dispatchers.IO) { handleLinkBlock(guid, url, navigator = navigator) }
        }

    }

}
