/*
 * Robolectric tests of the home dashboard built from the database that StubServer serves. They
 * cover root sections shown as tiles in a grid, opening a section's children, the message for a
 * database that cannot be read, the column count and tile height for several screen qualifiers,
 * and how CityguideClient.config rewrites string paths. Each test starts its own server and builds
 * a fresh MainActivity through home().
 */
package cz.jalmevel.cityguide

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.utils.DashboardLayoutUtils
import cz.jalmevel.cityguide.widget.DashboardWidgetV6
import cz.jalmevel.stubs.StubServer
import cz.jalmevel.stubs.tapRow
import cz.jalmevel.stubs.texts
import cz.jalmevel.stubs.waitUntil
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DashboardTest {
    private val server = StubServer()

    @Before
    fun start() {
        server.start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Each call builds a new activity and returns its decor view, so a second call loads the data
     * again.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView

    @Test
    fun showsRootSectionsAsTilesAndOpensChildren() {
        val screen = home()
        waitUntil { texts(screen).size > 1 }
        // Only root sections are tiles; children such as "Kultura" appear after a tap.
        assertEquals(listOf("Aktuality", "Bazar", "Podatelna", "Web města", "Brarivel"), texts(screen))
        val list = screen.findViewById<View>(android.R.id.content).list()
        // The grid's span count follows the same DashboardLayoutUtils rule that the columns test
        // checks.
        assertEquals(DashboardLayoutUtils().numberOfColumns(), (list.layoutManager as GridLayoutManager).spanCount)
        assertTrue((list.adapter as MyDynamicWidgetAdapter).model.all { it is DashboardWidgetV6 })
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.textBubble).visibility)

        screen.tapRow("Aktuality")
        waitUntil { "Kultura" in texts(screen) }
        // The opened section lists its two children, and "Aktuality" is also among the texts.
        assertEquals(listOf("Zprávy z radnice", "Kultura", "Aktuality"), texts(screen))
    }

    /**
     * Follows the first child down from the content view until it reaches a RecyclerView; a view
     * that is neither throws a ClassCastException, so the list must sit on that first-child chain.
     */
    private fun View.list(): RecyclerView = if (this is RecyclerView) this else (this as ViewGroup).getChildAt(0).list()

    @Test
    fun aDatabaseThatCannotBeLoadedShowsAMessage() {
        // An unclosed tag, so the XML cannot be parsed; this is set after start but before the
        // activity asks for the database.
        server.database = "<database><section"
        val screen = home()
        waitUntil { "Data se nepodařilo načíst." in texts(screen) }
        // With the server stopped, a new activity shows the same message.
        server.stop()
        val offline = home()
        waitUntil { "Data se nepodařilo načíst." in texts(offline) }
    }

    @Test
    fun columnsAndTileHeightFollowTheScreen() {
        // phone: the most columns whose tiles stay wider than the minimum (100 dp, 300 px at xxhdpi); a tile is square unless set
        assertEquals(3, DashboardLayoutUtils().numberOfColumns())
        assertEquals(300, DashboardLayoutUtils().tileHeight(300))
        // With no height given, the tile gets the minimum height in dp times 3, the xxhdpi
        // density, which gives pixels.
        assertEquals(3 * c.dashboard.dashboardTileMinHeightDp, DashboardLayoutUtils().tileHeight(null))
        // At 320 dp and mdpi only two columns fit.
        RuntimeEnvironment.setQualifiers("w320dp-h480dp-mdpi")
        assertEquals(2, DashboardLayoutUtils().numberOfColumns())
        // tablet: its own column count and tile height
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-mdpi")
        assertEquals(4, DashboardLayoutUtils().numberOfColumns())
        // With the tablet qualifiers, a tile asked for at 300 comes out at 150.
        assertEquals(150, DashboardLayoutUtils().tileHeight(300))
    }

    @Test
    fun stringPathsGetTheThumbnailSizeAndUnescapedAmpersands() {
        val config = CityguideClient.config
        // For lh3.googleusercontent.com the string gets "=s150" appended after everything, query
        // included, and "&amp;" becomes "&".
        assertEquals("https://lh3.googleusercontent.com/a?x=1&y=2=s150", config.interceptStringPath("https://lh3.googleusercontent.com/a?x=1&amp;y=2"))
        // Other hosts only get "&amp;" unescaped.
        assertEquals("https://www.city.example/a?x=1&y=2", config.interceptStringPath("https://www.city.example/a?x=1&amp;y=2"))
        // null becomes an empty string.
        assertEquals("", config.interceptStringPath(null))
        // With googleContentResize at 0 the size suffix is left off, even for that host.
        c.googleContentResize = 0
        assertEquals("https://lh3.googleusercontent.com/a&b", config.interceptStringPath("https://lh3.googleusercontent.com/a&amp;b"))
    }
}
