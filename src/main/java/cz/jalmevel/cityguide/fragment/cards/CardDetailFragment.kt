/*
 * Shows one card's detail as a list of widgets, but only after the user has registered and passed
 * the PIN check. showData reads the stored registration and authorization state. It then opens a
 * set-PIN dialog, opens a PIN dialog, shows a registration prompt, or loads the card through
 * NiaRepository. During a load, the list model is rebuilt from scratch on every resource emission.
 * The success and registrationDone callbacks, and pull-to-refresh, all re-enter showData, so the
 * whole gate is re-evaluated each time. The card arrives in the arguments under CARD, which
 * newInstance writes.
 */
package cz.jalmevel.cityguide.fragment.cards

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.EshopRegistrationFragment
import cz.jalmevel.cityguide.fragment.IEshopRegistrationDelegate
import cz.jalmevel.cityguide.fragment.ISecurity
import cz.jalmevel.cityguide.fragment.PinDialogFragment
import cz.jalmevel.cityguide.fragment.SetPinDialogFragment
import cz.jalmevel.cityguide.model.Card
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.repository.NiaRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.ErrorUtils
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.showOkCancelDialog
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class CardDetailFragment: BaseDynamicWidgetFragmentV2(liveData = false), ISecurity, IEshopRegistrationDelegate {

    override var sectionTitle: String = "Detail"

    override fun prepareNavigation(activity: FragmentActivity) {

        // sectionColor must be assigned before showToolbar, which receives it as the toolbar
        // colour.
        sectionColor = appContext.getThemeColor(R.attr.primaryEtColor)

        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.hideStatusBar(false)
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Refresh re-runs the full gate rather than only reloading, so a user who is no longer
        // authorized gets the PIN dialog instead of a fetch.
        w.swipeToRefresh {
            showData()
        }
    }

    override fun showData() {
        super.showData()
        // Only the secured path starts a load; it sets the refresh indicator from the observed
        // status, so every other branch leaves it stopped.
        w.swipeLayout?.isRefreshing = false

        // Registration counts as done when a stored registration response exists, whatever its
        // contents.
        val isLogged = CityguidePrefs.isAuthorized()
        val isRegistered = NiaPrefs.niaRegRes != null

        // PIN setup takes priority over the login check, and the early return means neither the
        // PIN dialog nor the data is shown until a PIN exists.
        if (isRegistered && CityguidePrefs.pin.isNullOrBlank()) {
            SetPinDialogFragment.showDialog(childFragmentManager)
            return
        }

        if (isRegistered && isLogged) {
            showSecuredData()
        } else if (isRegistered) {
            PinDialogFragment.showDialog(childFragmentManager)
        } else {
            showRegistration()
        }
    }

    /**
     * Replaces the whole list with a header and an explanatory text. The header button opens the
     * registration dialog, whose completion comes back through registrationDone.
     */
    fun showRegistration() {

        val model = MyDynamicWidgetListModel()

        model.add(W.listHeaderWidget("Karta", true, buttonTitle = "Přihlásit") {
            childFragmentManager.let {
                EshopRegistrationFragment.showDialog(it)
            }
        }.apply {
            paddingTopPx = getDp(16)
        })

        model.add(W.baseTextWidget("""Pro přehled položek je potřeba přihlášení přes narodní identitu občana.""".trimIndent()).apply {
            paddingTopPx = getDp(32)
            gravity = Gravity.CENTER
        })

        w.adapter?.updateData(model)
    }

    /**
     * With no arguments or no parcelable card, nothing is observed and the list keeps whatever it
     * showed before. A card without an id is requested with an empty id.
     */
    fun showSecuredData() {
        arguments?.let { arg ->
            val card = arg.getParcelable<Card>(CARD) ?: return@let
            // The observer is tied to the view lifecycle, and each emission builds a fresh model,
            // so stale widgets from an earlier status never remain.
            NiaRepository.cardDetail(card.id ?: "").observe(viewLifecycleOwner) { resource ->

                w.swipeLayout?.isRefreshing = resource.status == Status.LOADING

                val model = MyDynamicWidgetListModel()

                // A present card builds the detail; a missing card falls to the elvis branch,
                // which only reports errors.
                resource.data?.card?.let { card ->

                    val jwtRes = NiaPrefs.niaJWTTokenRes
                    // Without a stored token or user name, the card is drawn with an empty holder
                    // name.
                    val holder = jwtRes?.user?.name ?: ""

                    model.add(CardWidget().apply {

                        this.card = card
                        this.holderName = holder
                    })

                    // Before success, a card not marked offline shows either a loading note or an
                    // online-only notice. An offline card keeps going and renders from whatever
                    // data the resource carries. The return leaves only this block, so the model
                    // is still published below; while loading, it is published twice with the same
                    // two widgets.
                    if ((resource.status != Status.SUCCESS) && (card.offline != true)) {

                        if (resource.status == Status.LOADING) {
                            model.add(W.baseTextWidget("Načítání položek ...").apply {
                                paddingTopPx = getDp(32)
                                gravity = Gravity.CENTER
                            })
                            w.adapter?.updateData(model)
                            return@let
                        }

                        model.add(TextWidget().apply {
                            this.text = "Tato karta funguje pouze s dostupným připojením k internetu."
                        })

                        return@let
                    }

                    val totpSecret = card.totpSecret
                    val number = card.number
                    if (totpSecret != null && number != null) {
                        model.add(CardButtonWidget().apply {
                            paddingLeftPx = getDp(32)
                            paddingRightPx = getDp(32)
                            // The button is shown whenever a secret and number exist, but it is
                            // clickable only when checkResult is exactly true; null counts as
                            // false.
                            this.isEnabled = card.checkResult == true
                            this.title = "Zobrazit QR kód pro vjezd".uppercase()
                            this.icon = Icon("assets://qrcode", appContext.getETColor(R.color.white))
                            card.color?.let {
                                // The card colour, when present, is converted from its RGB form
                                // and overrides the button's default background.
                                this.backgroundColor = ColorsUtils.colorFromRGB(it)
                            }
                            this.setOnClickListener {
                                // The smart-cast locals are captured, so the dialog always
                                // receives non-null values even if the card object is read again
                                // later.
                                QrCodeDialogFragment.showDialog(childFragmentManager, totpSecret, number)
                            }
                        })
                    }

                    val warning = card.warning
                    if (warning != null) {
                        model.add(TextWidget().apply {
                            this.text = warning
                            this.textColor = appContext.getETColor(R.color.rotherRed)
                        })
                    }

                    val cardApplications = card.cardApplications
                    // A null or empty module list adds neither the section heading nor any rows.
                    if (cardApplications != null && cardApplications.isNotEmpty()) {
                        model.add(TextWidget().apply {
                            this.text = "Moduly občana".uppercase()
                            this.textSize = getSp(20f)
                            this.typeface = Typeface.BOLD
                            this.paddingBottomPx = getDp(0)
                        })
                        cardApplications.forEachIndexed { index, item ->
                            model.add(CardContentWidget().apply {
                                this.title = item.title ?: ""
                                this.subtitle = item.description ?: ""
                                this.setOnClickListener {
                                    // Each row navigates to its own url when tapped.
                                    navigator?.navigate(item.url)
                                }
                                // first and last mark the ends of the group; with a single module,
                                // both are true on the same row.
                                this.first = index == 0
                                this.last = index == cardApplications.lastIndex
                                this.icon = Icon(item.iconUrl)
                            })
                        }
                    }

                    resource.data?.cardAccessLogsList?.let { cardAccessLogsList ->

                        if (cardAccessLogsList.isNotEmpty()) {
                            model.add(TextWidget().apply {
                                this.text = "Historie vstupů".uppercase()
                                this.textSize = getSp(20f)
                                this.typeface = Typeface.BOLD
                                this.paddingBottomPx = getDp(0)
                            })
                            // Access log rows follow the same first and last marking as the module
                            // rows, one row per log entry.
                            cardAccessLogsList.forEachIndexed { index, item ->
                                model.add(CardContentWidget().apply {
                                    this.first = index == 0
                                    this.last = index == cardAccessLogsList.lastIndex
                                    this.title = item.created.toString(FormatterUtils.FMT_D_M_YYYY_HH_MM)
                                    // A null result is shown as denied, just like false.
                                    this.subtitle = if (item.result == true) "Povoleno" else "Zamítnuto"
                                })
                            }
                        }
                    }

                    // A size of 1 means only the CardWidget was added: there is no button,
                    // warning, module or log. The placeholder is appended beneath the card.
                    if (model.size == 1) {
                        model.add(W.baseTextWidget("Nejsou dostupné žádné položky.").apply {
                            paddingTopPx = getDp(32)
                            gravity = Gravity.CENTER
                        })

                    }

                } ?: let {

                    // With no card data, only errors are reported. A NoRegistrationException
                    // offers re-login with fixed texts.
                    if ((resource.status == Status.ERROR) && (resource.exception is NoRegistrationException)) {

                        context?.showOkCancelDialog(
                            "Chyba přihlášení",
                            "Pro pokračování je potřeba se znovu přihlásit.",
                            { _, _ ->
                                EshopRegistrationFragment.showDialog(childFragmentManager)
                            },
                            null,
                            "Přihlášení")

                    } else if ((resource.status == Status.ERROR) && (resource.exception is NiaRegistrationException)) {

                        // A NiaRegistrationException supplies its own title and message, and the
                        // fixed texts fill in only when they are null.
                        val exception = (resource.exception as? NiaRegistrationException)
                        context?.showOkCancelDialog(
                            (exception?.etTitle ?: "Chyba přihlášení"),
                            (exception?.etMessage?: "Pro pokračování je potřeba se znovu přihlásit."),
                            { _, _ ->
                                EshopRegistrationFragment.showDialog(childFragmentManager)
                            },
                            null,
                            "Přihlášení")

                    } else if (resource.status != Status.LOADING) {
                        // Any other non-loading status, including success without a card, parses
                        // the message as a JSON error. "Chyba" and "Neznámá chyba" are used when
                        // parsing yields nothing.
                        val msg = ErrorUtils().errorFromJson(resource.message)
                        context?.showOkDialog(msg?.error?.title ?: "Chyba", msg?.error?.msg ?: "Neznámá chyba")
                    }
                }

                // Only the no-card path can leave the model empty here, so that path shows the
                // placeholder text instead of a blank list.
                if (model.size == 0) {
                    model.add(W.baseTextWidget("Nejsou dostupné žádné položky.").apply {
                        paddingTopPx = getDp(32)
                        gravity = Gravity.CENTER
                    })
                }
                w.adapter?.updateData(model)
            }
        }
    }

    /**
     * Called after PIN verification succeeds; re-running showData now takes the secured branch if
     * authorization was stored.
     */
    override fun success() {
        showData()
    }

    /**
     * Once registration completes, showData moves on to the PIN setup or PIN check steps.
     */
    override fun registrationDone() {
        showData()
    }

    /**
     * A failed security check leaves the current screen unchanged.
     */
    override fun failed() {
        // Nothing toDo
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * The bundle key shared by newInstance and showSecuredData; both must use it for the card
         * to be found.
         */
        const val CARD = "CARD"
        /**
         * The card must be parcelable for bundleOf to store it.
         */
        fun newInstance(card: Card): CardDetailFragment {
            return CardDetailFragment().apply {
                arguments = bundleOf(CARD to card) //create a Bundle with all the variables you want to pass
            }
        }
    }
}
