/*
 * Robolectric tests of the item editor in the "Bazar" section: field validation, the date picker,
 * adding and removing photos, and what reaches StubServer when a form is sent. Photos come through
 * ACTION_PICK, which the test answers by handing the activity's shadow a file URI. The last two
 * tests drive EditorItemFragment's photo lists and the validators directly. The activity is built
 * lazily and waits until CityguideClient has loaded the database, which openBazar needs to find
 * its section.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import cz.jalmevel.cityguide.fragment.EditorItemFragment
import cz.jalmevel.cityguide.fragment.EmailValidator
import cz.jalmevel.cityguide.fragment.ImagesChosenAction
import cz.jalmevel.cityguide.fragment.ImagesChosenCallback
import cz.jalmevel.cityguide.fragment.PhoneValidator
import cz.jalmevel.cityguide.fragment.PickerPhotoChangedDelegate
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributesRes
import cz.jalmevel.cityguide.utils.EditorItem
import cz.jalmevel.cityguide.utils.SellStatus
import cz.jalmevel.cityguide.widget.ImagePickWidget2
import cz.jalmevel.stubs.StubServer
import cz.jalmevel.stubs.findByText
import cz.jalmevel.stubs.tapRow
import cz.jalmevel.stubs.texts
import cz.jalmevel.stubs.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class EditorFormTest {
    private val server = StubServer().start()
    private val activity by lazy {
        // The database must be loaded before findSection can be called on it.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { waitUntil { CityguideClient.database != null } }
    }
    private val screen get() = activity.window.decorView

    @After
    fun stop() = server.stop()

    private fun openBazar() {
        // findSection(2) gives the bazaar section, and navigate opens its list.
        activity.navigate(CityguideClient.database!!.findSection(2)!!)
        // Runs pending fragment transactions on each poll; the list is there once the search field
        // "Hledat" and more than two texts show.
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); "Hledat" in texts(screen) && texts(screen).size > 2 }
    }

    private fun tap(text: String) {
        screen.tapRow(text)
        // Lets the transaction started by a tap complete before the next step.
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); true }
    }

    /**
     * Finds the EditText by the text it shows: its hint while empty, its content after typing. A
     * filled field is therefore found by what was typed, as with "spatny" later.
     */
    private fun type(field: String, text: String) = (screen.findByText(field) as EditText).setText(text)

    private fun pickPhoto() {
        tap("Přidat fotku")
        // Three bytes, so the upload size checked after sending is 3.
        val picked = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Answers the ACTION_PICK started by "Přidat fotku" with OK and the file's URI, as a
        // gallery would.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))) }
        // Each photo on the form gets its own "Odebrat fotku" entry.
        waitUntil { "Odebrat fotku" in texts(screen) }
    }

    @Test
    fun aNewItemIsSentWithItsFieldsDateAndPhoto() {
        openBazar()
        tap("Přidat")
        type("Název", "Křeslo")
        type("E-mail", "spatny")
        // The error is set while typing, before anything is sent.
        assertEquals("Neplatný e-mail", (screen.findByText("spatny") as EditText).error)
        type("Telefon", "12")
        assertEquals("Neplatné telefonní číslo", (screen.findByText("12") as EditText).error)
        tap("Odeslat")
        // Invalid fields keep the form from being sent.
        assertNull(server.items["bazar"])
        // The fields are now found by their wrong content and corrected.
        type("spatny", "jan@city.example")
        type("12", "+420 777 123 456")
        tap("Datum")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2026, 11, 24); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        // DatePickerDialog months count from 0, so month 11 with day 24 is shown as 24.12.2026.
        waitUntil { "24.12.2026" in texts(screen) }
        pickPhoto()
        tap("Odeslat")
        // the form closes on the server's answer, before the list is opened again
        waitUntil { activity.supportFragmentManager.executePendingTransactions(); activity.supportFragmentManager.fragments.none { it is EditorItemFragment } }
        // Exactly one item was stored for the bazaar.
        val sent = server.items["bazar"]!!.single()
        assertEquals(listOf("Křeslo", "jan@city.example", "+420 777 123 456", "24.12.2026"),
            listOf(sent.title, sent.attributes?.get("email"), sent.attributes?.get("phone"), sent.attributes?.get("date")))
        // Each photo URL ends with an index into server.photos, and the upload holds the three
        // bytes written by pickPhoto.
        assertEquals(listOf(3), sent.photos?.map { server.photos[it.substringAfterLast('/').toInt()].size })
        openBazar()
        // After sending, the reopened list shows the new item.
        waitUntil { "Křeslo" in texts(screen) }
    }

    @Test
    fun anEditedItemLosesItsRemovedPhotos() {
        // An existing item with one photo URL and AVAILABLE status.
        server.items["bazar"] = mutableListOf(EditorItemWithAttributesRes("b1", "bazar", "Stůl", null, "nabytek",
            listOf("http://127.0.0.1/a.jpg"), mapOf(EditorItem.SELL_STATUS to "AVAILABLE")))
        openBazar()
        tap("Stůl")
        pickPhoto()
        // The URL photo and the picked one each have an entry.
        assertEquals(2, texts(screen).count { it == "Odebrat fotku" })
        // Tapping the URL photo's entry removes it.
        tap("http://127.0.0.1/a.jpg")
        waitUntil { texts(screen).count { it == "Odebrat fotku" } == 1 }
        tap("Odeslat")
        // After sending, one photo is left and it is not the removed URL, so it is the picked
        // upload.
        waitUntil { server.items["bazar"]!!.single().photos?.size == 1 && server.items["bazar"]!!.single().photos != listOf("http://127.0.0.1/a.jpg") }
    }

    @Test
    fun pickedPhotosKeepTheirPlaces() {
        val fragment = EditorItemFragment.newInstance("bazar", null,
            EditorItem("b1", "bazar", "Stůl", null, null, SellStatus.AVAILABLE, listOf("u1", "u2"), mapOf()))
        // Two picked paths to begin with.
        fragment.imagePickerPaths.addAll(listOf("p1", "p2"))
        // invoke(1, "x") replaces p2 at index 1, and invoke(2, "y") at index 2, the list size,
        // appends.
        ImagesChosenAction(ImagesChosenCallback(fragment)).apply { invoke(1, "x"); invoke(2, "y") }
        assertEquals(listOf("p1", "x", "y"), fragment.imagePickerPaths)
        // shown: u2 (u1 removed), then p1, x, y; removing the one at 2 drops x
        fragment.removedImageUrls.add("u1")
        PickerPhotoChangedDelegate(ImagePickWidget2(path = "x"), fragment, "x", "", 2).photoChanged(null, null)
        assertEquals(listOf("p1", "y"), fragment.imagePickerPaths)
        // Removing the URL photo at position 0 adds "u2" to removedImageUrls after the earlier
        // "u1".
        PickerPhotoChangedDelegate(ImagePickWidget2("u2"), fragment, "", "u2", 0).photoChanged(null, null)
        assertEquals(listOf("u1", "u2"), fragment.removedImageUrls)
    }

    @Test
    fun validatorsTakeBlankAndGoodValues() {
        // Touches the lazy activity so it has started before the validators run.
        activity
        // Blank input passes, a full address passes, and "jan@" gives the error text.
        assertEquals(listOf(null, null, "Neplatný e-mail"), listOf("", "jan@city.example", "jan@").map { EmailValidator(it) })
        // A single space also passes the phone check, while "777-12" fails.
        assertEquals(listOf(null, null, "Neplatné telefonní číslo"), listOf(" ", "+420777123456", "777-12").map { PhoneValidator(it) })
    }
}
