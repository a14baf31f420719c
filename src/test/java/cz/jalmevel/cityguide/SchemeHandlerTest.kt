/*
 * Robolectric tests of how SchemeHandler and MainActivity.navigate turn URLs into screens and
 * intents. They cover screens with their parameters, sections that fall back to the general list,
 * dialing and store links, database links by guid, and external links that ask before leaving the
 * app. Each test starts StubServer, builds MainActivity and waits for the database, because guid
 * links look sections up in it. Started intents are read from the application's shadow.
 */
package cz.jalmevel.cityguide

import android.app.Application
import android.content.Intent
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.fragment.AboutFragment
import cz.jalmevel.cityguide.fragment.DashboardFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.fragment.SettingsFragment
import cz.jalmevel.cityguide.fragment.VideoFragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.stubs.StubServer
import cz.jalmevel.stubs.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SchemeHandlerTest {
    private val server = StubServer()
    private lateinit var activity: MainActivity
    /**
     * Each read takes the next started intent off Robolectric's queue, so read it once per
     * expected start.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication() as Application).nextStartedActivity

    @Before
    fun start() {
        server.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { CityguideClient.database != null }
    }

    @After
    fun stop() = server.stop()

    /**
     * A section with id 7 and title "Sekce"; only its url varies.
     */
    private fun section(url: String?) = SectionBrief(7, "Sekce", url, null, null, null)

    private fun shown(): Fragment {
        // Runs pending fragment transactions so the fragment that navigate asked for is the one
        // found.
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); true }
        return activity.supportFragmentManager.findFragmentById(android.R.id.content)!!
    }

    /** Leaves the app in the dialog that asks first. */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
    }

    @Test
    fun navigateOpensTheScreenOfTheUrlWithItsParams() {
        // Only the first "?" starts the parameters, so the inner URL keeps its own "?id=1".
        activity.navigate("cityguide://video?url=https://www.city.example/video?id=1")
        val video = shown()
        assertTrue(video is VideoFragment)
        assertEquals("https://www.city.example/video?id=1", video.arguments?.getString("url"))
    }

    @Test
    fun sectionsOpenTheirScreenOrTheGeneralList() {
        // A missing, malformed or non-cityguide URL, and the section, oldsurvey and unknown hosts,
        // all fall back to the general section list, which carries the section under
        // BUNDLE_KEY_SECTION.
        listOf(null, "cityguide://bad url", "mailto:a@b.cz", "cityguide://section", "cityguide://oldsurvey", "cityguide://unknown").forEach {
            val list = SchemeHandler.getSectionFragment(section(it))
            assertTrue(list is DashboardFragment)
            assertEquals(it, (list?.arguments?.getSerializable("BUNDLE_KEY_SECTION") as SectionBrief).url)
        }
        // Without a section to fall back on, an unknown host gives null.
        assertNull(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://unknown")))
        val home = SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://home"))
        assertTrue(home is DashboardFragment && home.arguments == null)
        assertTrue(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://profile")) is SettingsFragment)
        val parking = SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://parking"))!!
        // The parking screen gets parkingUrl as its cleaningMapPath argument.
        assertEquals(c.parkingUrl, (parking as SectionMapFragment).arguments?.getString("cleaningMapPath"))
        // containers needs a section: the bare URL gives null, while a section gives a screen
        // titled after it.
        assertNull(SchemeHandler.getSectionFragment(parsedUrl = SchemeHandler.parseUrl("cityguide://containers")))
        assertEquals("Sekce", SchemeHandler.getSectionFragment(section("cityguide://containers"))?.arguments?.getString("title"))
    }

    @Test
    fun specialLinksStartTheirIntents() {
        // %2B and %20 are decoded, so the dial intent gets tel:+420 485 243 111.
        activity.navigate("cityguide://phone?number=%2B420%20485%20243%20111")
        started.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+420 485 243 111", it.dataString) }
        // With no number, nothing is dialed and a toast is shown.
        activity.navigate("cityguide://phone")
        assertEquals(activity.getString(R.string.failed_to_call_number), ShadowToast.getTextOfLatestToast())
        // Opening another app goes through the leave dialog; here the package's store page is
        // opened.
        activity.navigate("cityguide://open?androidPackage=cz.city.parking")
        confirm()
        assertEquals("market://details?id=cz.city.parking", started.dataString)
        // Without androidPackage, the toast appears after the dialog is confirmed.
        activity.navigate("cityguide://open")
        confirm()
        assertEquals(activity.getString(R.string.failed_to_open_third_party_app), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksOpenTheLoadedSectionElseTheirUrl() {
        // guid 1 is a section in the served database, so it opens as the "Aktuality" section list
        // and the url is not used.
        activity.navigate("cityguide://link?guid=1&url=cityguide://about")
        waitUntil { (shown().arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief)?.title == "Aktuality" }
        // guid 99 is not found, so the url, the about screen, is opened.
        activity.navigate("cityguide://link?guid=99&url=cityguide://about")
        waitUntil { shown() is AboutFragment }
    }

    @Test
    fun externalLinksAskFirstThenOpenInAChooserOrACustomTab() {
        // This external link is confirmed in the leave dialog and opens a chooser.
        activity.navigate("https://www.facebook.com/city")
        confirm()
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        // With useLeaveAppDialog false, no dialog is shown.
        c.useLeaveAppDialog = false
        activity.navigate("https://www.city.example/")
        // Other web links open in a custom tab, which the session extra marks.
        started.let { assertEquals("https://www.city.example/", it.dataString); assertTrue(it.hasExtra("android.support.customtabs.extra.SESSION")) }
    }
}
