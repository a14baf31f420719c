/*
 * Robolectric tests of the bazaar item list. They cover how items and their sell status appear,
 * search that ignores case and accents, filtering by category through a dialog and clearing that
 * filter, the empty and error answers, and ListEditorItemMediatorLiveData, which combines items,
 * category filters and search text. Items go into server.items["bazar"] before openBazar builds
 * the activity and opens the section.
 */
package cz.jalmevel.cityguide

import android.widget.EditText
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributesRes
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.stubs.StubServer
import cz.jalmevel.stubs.findByText
import cz.jalmevel.stubs.tapRow
import cz.jalmevel.stubs.texts
import cz.jalmevel.stubs.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class EditorListTest {
    private val server = StubServer().start()

    @After
    fun stop() = server.stop()

    /**
     * No id and no photos; the status goes into the attributes under SELL_STATUS as its enum name.
     */
    private fun item(title: String, description: String?, category: String, status: SellStatus) =
        EditorItemWithAttributesRes(null, "bazar", title, description, category, null, mapOf(EditorItem.SELL_STATUS to status.name))

    /** Opens the database's "Bazar" section and waits until its list is there. */
    private val activity by lazy {
        // Waits until CityguideClient has the database, which openBazar searches for section 2.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil { CityguideClient.database != null } }
    }

    private fun openBazar(): android.view.View {
        activity.navigate(CityguideClient.database!!.findSection(2)!!)
        val screen = activity.window.decorView
        // Runs pending transactions on each poll and waits for more than two texts, which means
        // the list has been bound.
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); texts(screen).size > 2 }
        return screen
    }

    /**
     * Keeps only the three titles, in screen order.
     */
    private fun shownItems(screen: android.view.View) = texts(screen).filter { it in listOf("Stůl", "Televize", "Židle") }

    @Test
    fun itemsCanBeSearchedAndFilteredByCategory() {
        server.items["bazar"] = mutableListOf(item("Stůl", "Dubový", "nabytek", SellStatus.AVAILABLE),
            item("Televize", "Starší kus", "elektro", SellStatus.SOLD), item("Židle", null, "nabytek", SellStatus.AVAILABLE))
        val screen = openBazar()
        // The search hint comes first, then each title with its status: AVAILABLE shows
        // "Dostupné", SOLD "Prodáno".
        assertEquals(listOf("Hledat", "Stůl", "Dostupné", "Televize", "Prodáno", "Židle", "Dostupné"), texts(screen).take(7))

        val search = screen.findByText("Hledat") as EditText
        // Upper case without the accent still finds "Stůl".
        search.setText("STUL")
        waitUntil { shownItems(screen) == listOf("Stůl") }
        // The search also covers descriptions: "starsi" matches "Starší kus".
        search.setText("starsi")
        waitUntil { shownItems(screen) == listOf("Televize") }
        // Cleared, so the category filter below starts from all items.
        search.setText("")

        screen.tapRow("Kategorie")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().apply {
            // Checks the second entry of the category list; the wait that follows shows it is
            // furniture ("nabytek").
            listView.performItemClick(listView.getChildAt(1), 1, 1)
            getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        }
        waitUntil { shownItems(screen) == listOf("Stůl", "Židle") }
        // The chosen category shows as the chip "Nábytek  ✕"; tapping it removes both the filter
        // and the chip.
        screen.findByText("Nábytek  ✕")!!.performClick()
        waitUntil { shownItems(screen) == listOf("Stůl", "Televize", "Židle") && screen.findByText("Nábytek  ✕") == null }
    }

    @Test
    fun emptyAndErrorAnswersAreShown() {
        // An empty list shows "Žádné položky".
        waitUntil { "Žádné položky" in texts(openBazar()) }
        // A 500's plain body is shown as it is.
        server.nextAnswer = MockResponse().setResponseCode(500).setBody("Server je mimo provoz")
        waitUntil { "Server je mimo provoz" in texts(openBazar()) }
        // A 200 whose JSON has errorCode, message and description is shown as one "key: value"
        // line each.
        server.nextAnswer = MockResponse().setBody("""{"errorCode": 3, "message": "Neznámá sekce", "description": "Sekce bazar neexistuje"}""")
        val screen = openBazar()
        waitUntil { texts(screen).containsAll(listOf("errorCode: 3", "message: Neznámá sekce", "description: Sekce bazar neexistuje")) }
    }

    @Test
    fun theMediatorFiltersOnceEverySourceHasAValue() {
        val items = MutableLiveData(listOf(EditorItem(null, null, "Park", "Old", "a", SellStatus.AVAILABLE, null, mapOf()),
            EditorItem(null, null, "Náměstí", null, "b", SellStatus.SOLD, null, mapOf())))
        val filters = MutableLiveData<List<String>>()
        val search = MutableLiveData<String>()
        // observeForever keeps the mediator active, so its value is computed without a lifecycle.
        val result = ListEditorItemMediatorLiveData(items, filters, search).getFiltered().apply { observeForever { } }
        // Nothing is emitted until filters and search both have a value.
        assertNull(result.value)
        filters.value = listOf()
        search.value = ""
        // No filters and an empty search keep both items.
        assertEquals(2, result.value?.size)
        search.value = "k o"
        // For "k o", Park has a k in its title and an o in "Old"; Náměstí has neither.
        assertEquals(listOf("Park"), result.value?.map { it.title })
        search.value = "NAMES"
        // "NAMES" finds Náměstí once case and accents are ignored.
        assertEquals(listOf("Náměstí"), result.value?.map { it.title })
        filters.value = listOf("a")
        // Filter "a" keeps only Park, which "NAMES" has already excluded, so the two conditions
        // together give an empty list.
        assertEquals(listOf<EditorItem>(), result.value)
    }
}
