/*
 * Customizes the shared base Config for one app by overriding its properties: service endpoints,
 * map start position, dashboard and toolbar layout, icon insets, map styles and settings
 * categories. Most endpoints are built with string templates from the three base URLs declared
 * first, so editing a base URL moves every endpoint derived from it. Property initializers run top
 * to bottom after the base constructor, so a property may only reference properties declared above
 * it.
 */
package cz.brarivel.application

import cz.jalmevel.cityguide.config.EtMapboxStyle
import cz.jalmevel.cityguide.config.SettingsCategories
import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation

class Config : cz.jalmevel.cityguide.config.Config() {
    /**
     * These three base URLs are plain vals, not overrides; later properties interpolate them, for
     * example ticketSendUrl becomes zavadyBaseUrl followed by "/send_report".
     */
    val dataBaseUrl = "https://data.vendor.example/data/brarivel3"
    val servicesBaseUrl = "https://data.vendor.example/services/brarivel"
    val zavadyBaseUrl = "https://tickets.vendor.example/services/brarivel"

    override var preparatorUrl = "$dataBaseUrl/output/current/cs/database.xml"
    override var iconSet = 2
    override var iconSetList: List<String> = listOf("thoseg", "00", "2", "1")
    override var smsRegisterBaseURL = "http://app.city.example/notification-center/public/api/"

    override var editorApiUrl = "http://app.city.example/editor/public/api/"

    override var ticketSendUrl = "${zavadyBaseUrl}/send_report"
    override var ticketListUrl = "${zavadyBaseUrl}/my_defects"

    override var surveysUrl = "${servicesBaseUrl}/surveys"
    override var clientBaseUrl = "${servicesBaseUrl}/"

    override var departsUrl: String = "${servicesBaseUrl}/bus_departures"
    override var parkingUrl: String = "${servicesBaseUrl}/smartparking"
    /**
     * The third entry builds the same string as preparatorUrl, and the fourth points to the test
     * path under the same base URL.
     */
    override var importDebugUrls = listOf("http://data.vendor.example/data/brarivel2/raw/db.xml",
        "http://devhost.example/brarivel2.xml",
        "$dataBaseUrl/output/current/cs/database.xml",
        "$dataBaseUrl/test/output/current/cs/database.xml",
        "https://gitlab.com/vendor-team/playground/raw/master/brarivel/database.xml",
        "http://data.vendor.example/data/brarivel2/output/current/cs/database.xml")

    override var defaultRootUrl = "https://www.city.example/"

    override var defaultLocation = DefaultLocation(50.766165, 15.05387, false)
    /**
     * apply sets padding and column count on the new Dashboard before it is assigned, so the
     * override holds an already configured instance.
     */
    override var dashboard = Dashboard().apply {
        itemBackgroundPadding = 80
        itemImagePadding = 80
        maxColumns = 3
    }
    override var toolbarType = 1
    override var bigToolbarOnlyDashboard  = true
    override var toolbarSize = dp(160)
    override var showToolbarDefaultColor = true
    override var defectClient: String = "brarivel"

    override var hideFilterImage = true
    override var iconBackgroundIconUrl: String? = "assets://oval_square?tint=dc453a"
    /**
     * Copies the value iconBackgroundIconUrl holds at construction time; reassigning
     * iconBackgroundIconUrl later leaves this property unchanged.
     */
    override var tileBackgroundIconUrl: String? = iconBackgroundIconUrl

    override var departsLogoRes = R.drawable.icon_idol
    override var departsProviderUrl = "www.iidol.cz"

    override var iconMapInset = listOf(dp(1), dp(1), dp(1), dp(1))
    override var iconBackgroundInset = listOf(dp(2))
    override var iconInset = listOf(dp(12))

    /**
     * Each of the three styles passes null as its first argument and only a JSON style URL.
     */
    override var mapboxStylesToSwitch = listOf(
        EtMapboxStyle(null, "http://data.vendor.example/data/brarivel2/raw/seznam_normal.json"),
        EtMapboxStyle(null, "http://data.vendor.example/data/brarivel2/raw/seznam_photo.json"),
        EtMapboxStyle(null, "http://data.vendor.example/data/brarivel2/raw/seznam_turist.json"))

    override var allowEditDashboard = true

    /**
     * Only the first category has a map, from notification topic keys to their displayed labels;
     * the other three categories pass null instead.
     */
    override var settingsCategories = SettingsCategories(
        listOf(Pair("notifikace", mapOf(
            "aktuality" to "Aktuality",
            "koronavirus" to "Koronavirus",
            "uredni_deska" to "Úřední deska",
            "zpravodaj" to "Zpravodaj",
            "ankety" to "Bezpečnost",
            "akce_brarivel" to "Akce v Liberci",
            "akce_ostatni" to "Akce v okolí",
            "nabidka" to "Nabídka",
            "poptavka" to "Poptávka"
        )), "aplikace" to null, "debug" to null, "verze" to null))

    override var shareEnabled = false
    override var tileBackgroundShadowSize = 0
    override var useOldMapComponent = false
}
