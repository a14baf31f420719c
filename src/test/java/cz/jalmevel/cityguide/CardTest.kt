/*
 * Robolectric tests drive MainActivity's card detail screen against a StubServer. They cover the
 * sign-in and PIN gate, how the card JSON is rendered, the TOTP code in the QR dialog, cards kept
 * for offline use and the error dialogs. Each test stores card JSON in server.cards under an id,
 * swaps a CardDetailFragment that knows only that id into the content view, then polls the
 * screen's texts. Login state lives in NiaPrefs and CityguidePrefs, so a test sets it before the
 * lazily built activity is first touched.
 */
package cz.jalmevel.cityguide

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import cz.jalmevel.cityguide.fragment.cards.CardDetailFragment
import cz.jalmevel.cityguide.fragment.cards.QrCodeDialogFragment
import cz.jalmevel.cityguide.model.Card
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaJWTTokenRes
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.NiaRegRes
import cz.jalmevel.cityguide.utils.NiaUser
import cz.jalmevel.stubs.StubServer
import cz.jalmevel.stubs.findByText
import cz.jalmevel.stubs.texts
import cz.jalmevel.stubs.waitUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class CardTest {
    /**
     * One server per test instance: started as the class is built and stopped after each test.
     */
    private val server = StubServer().start()
    /**
     * Built on first use, which lets a test write prefs (signIn, authorized) before the activity
     * starts.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val screen get() = activity.window.decorView
    private val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ" // base32 of RFC 6238's "12345678901234567890"

    @After
    fun stop() = server.stop()

    private fun put(id: String, offline: Boolean) {
        // Stores the server's answer for this card id; offline decides whether the card still
        // shows once the server is down. The two access log entries appear as "1.12.2026 08:30"
        // with "Povoleno" and "2.12.2026 09:00" with "Zamítnuto", so the created strings are
        // reformatted from year-first to day.month.year.
        server.cards[id] = """{"card": {"id": "$id", "name": "Karta občana", "number": "123456", "color": "1565C0", "offline": $offline,
            "totpSecret": "$secret", "checkResult": true, "warning": "Platnost končí 31.12.",
            "cardApplications": [{"title": "Knihovna", "description": "Výpůjčky", "url": "cityguide://about"}]},
            "cardAccessLogsList": [{"created": "2026-12-01 08:30", "result": true}, {"created": "2026-12-02 09:00", "result": false}]}"""
    }

    /**
     * Every Card field but the id is null, so everything shown must come from the server;
     * commitNow attaches the fragment before returning.
     */
    private fun show(id: String) = activity.supportFragmentManager.beginTransaction()
        .replace(android.R.id.content, CardDetailFragment.newInstance(Card(id, null, null, null, null, null, null, null, null))).commitNow()

    /**
     * Searches depth-first in child order, so it returns the first EditText in layout order, or
     * null when the tree has none.
     */
    private fun find(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Types [text] into the dialog shown last and confirms it. */
    private fun answer(text: String) {
        // Polls until a dialog is showing, because the dialog may open only after a request or
        // other queued work.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().apply {
            // Fails with a NullPointerException if the dialog has no window or holds no EditText.
            find(window!!.decorView)!!.setText(text)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        waitUntil { true }
    }

    /**
     * Puts the prefs in the signed-in state: registration and JWT for "Jan Novák", PIN "1234" and
     * authorized true; the errors test makes the server require a token other than this "token".
     */
    private fun signIn() {
        NiaPrefs.niaRegRes = NiaRegRes("Jan Novák")
        NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes("token", NiaUser("Jan Novák"))
        CityguidePrefs.pin = "1234"
        CityguidePrefs.authorized = true
    }

    @Test
    fun signInSetPinAndPinLeadToTheCardDetail() {
        put("c1", false)
        // Not authorized, so the detail asks to sign in instead of loading the card.
        CityguidePrefs.authorized = false
        show("c1")
        waitUntil { screen.findByText("Přihlásit") != null }
        screen.findByText("Přihlásit")!!.performClick()
        // The three answers go to successive dialogs: the name, then "1234" as the new PIN, then
        // "0000" as a PIN entry, which does not match and is rejected with a toast.
        answer("Jan Novák")
        answer("1234")
        answer("0000")
        assertEquals("Nesprávný PIN", ShadowToast.getTextOfLatestToast())
        // After the wrong PIN no card title is on screen.
        assertEquals(listOf<String>(), texts(screen).filter { it.startsWith("Karta občana") })
        show("c1")
        // Showing the card again asks for the PIN, and the right one opens the detail.
        answer("1234")
        waitUntil { "Zamítnuto" in texts(screen) }
        val detail = activity.supportFragmentManager.findFragmentById(android.R.id.content) as CardDetailFragment
        // The section colour is the app's primaryEtColor, not the card's own color field "1565C0".
        assertEquals(activity.getColor(R.color.primaryEtColor), detail.getSectionColor())
        // Expected order: title with number, holder name, QR button, warning, the applications
        // heading with the one application's title and description, then the access history with
        // each entry's date and result; result true shows as "Povoleno", false as "Zamítnuto".
        assertEquals(listOf("Karta občana\n123456", "Jan Novák", "ZOBRAZIT QR KÓD PRO VJEZD", "Platnost končí 31.12.", "MODULY OBČANA",
            "Knihovna", "Výpůjčky", "HISTORIE VSTUPŮ", "1.12.2026 08:30", "Povoleno", "2.12.2026 09:00", "Zamítnuto"), texts(screen).dropLast(1))
        screen.findByText("ZOBRAZIT QR KÓD PRO VJEZD")!!.performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The expected code comes from the decoded secret at the current time in milliseconds,
        // with the default of six digits.
        val code = QrCodeDialogFragment.totp(QrCodeDialogFragment.base32(secret), System.currentTimeMillis())
        // The dialog lists the card number first and the TOTP code second.
        assertEquals(listOf("123456", code), texts(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).take(2))
    }

    @Test
    fun totpFollowsRfc6238AndItsTimeStep() {
        // The key as raw bytes; base32(secret) must decode to exactly these 20 bytes.
        val key = "12345678901234567890".toByteArray()
        assertEquals(key.toList(), QrCodeDialogFragment.base32(secret).toList())
        // Times are in milliseconds: 59 000 ms is 59 s, which gives time step 59 / 30 = 1, and
        // 94287082 is the standard's eight-digit SHA-1 value for that step.
        assertEquals("94287082", QrCodeDialogFragment.totp(key, 59_000, 8))
        assertEquals("07081804", QrCodeDialogFragment.totp(key, 1_111_111_109_000, 8))
        // Without a digit count, six digits come out: the last six of the eight-digit 07081804,
        // because the code is taken modulo a power of ten.
        assertEquals("081804", QrCodeDialogFragment.totp(key, 1_111_111_109_000))
        // 1 111 111 109 s falls in step 37 037 036 and 1 111 111 139 s in step 37 037 037, so 30 s
        // later gives a different code.
        assertNotEquals(QrCodeDialogFragment.totp(key, 1_111_111_109_000), QrCodeDialogFragment.totp(key, 1_111_111_139_000))
    }

    @Test
    fun storedOfflineCardsStillShowWhenTheServerFails() {
        // Signed in ahead, so both cards load without going through the sign-in dialogs.
        signIn()
        put("off", true)
        put("on", false)
        // Both cards are loaded once while the server is up, so the offline one can be kept.
        show("off")
        waitUntil { "Povoleno" in texts(screen) }
        show("on")
        waitUntil { "Povoleno" in texts(screen) }
        // From here on every request fails.
        server.stop()
        show("off")
        // The offline card still shows its access log.
        waitUntil { "Povoleno" in texts(screen) }
        show("on")
        // The online card shows only the no-connection message and none of its log.
        waitUntil { "Tato karta funguje pouze s dostupným připojením k internetu." in texts(screen) }
        assertEquals(listOf<String>(), texts(screen).filter { it == "Povoleno" })
    }

    /**
     * Shadow of the last dialog shown, or null before any dialog.
     */
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it) }

    @Test
    fun errorsAskToSignInAgainOrShowTheServersMessage() {
        signIn()
        // The server now accepts only the token "other", not the "token" written by signIn, and
        // the app answers with a sign-in error dialog.
        server.requiredToken = "other"
        show("new")
        waitUntil { latest()?.title == "Chyba přihlášení" }
        server.requiredToken = null
        // A 500 whose JSON body carries error.title and error.msg; the dialog shows them as its
        // title and message.
        server.nextAnswer = MockResponse().setResponseCode(500).setBody("""{"error": {"title": "Údržba", "msg": "Server se aktualizuje"}}""")
        show("new")
        waitUntil { latest()?.let { it.title == "Údržba" && it.message == "Server se aktualizuje" } == true }
    }
}
