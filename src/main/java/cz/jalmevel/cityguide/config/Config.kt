/*
 * Gathers every per-city setting as an open var with a default, so a city subclass overrides only
 * what differs. The Application installs an instance into c at start, and the rest of the app
 * reads it from there. Urls default to empty strings and lists to empty lists, so a city that sets
 * nothing gets empty endpoints rather than nulls. Only the two icon background urls are nullable.
 */
package cz.jalmevel.cityguide.config

import cz.jalmevel.cityguide.model.Dashboard
import cz.jalmevel.cityguide.model.DefaultLocation
import cz.jalmevel.et_kutils.getDp

/** The city's settings; each city overrides what differs from these defaults. */
open class Config {
    open var preparatorUrl = ""
    open var iconSet = 1
    open var iconSetList: List<String> = listOf()
    open var smsRegisterBaseURL = ""
    open var editorApiUrl = ""
    open var ticketSendUrl = ""
    open var ticketListUrl = ""
    open var surveysUrl = ""
    open var clientBaseUrl = ""
    open var departsUrl = ""
    open var parkingUrl = ""
    open var mhdUrl = ""
    open var importDebugUrls: List<String> = listOf()
    open var defaultRootUrl = ""
    /**
     * Both coordinates are 0 and the flag is false until a city supplies its own location.
     */
    open var defaultLocation = DefaultLocation(0.0, 0.0, false)
    open var dashboard = Dashboard()
    open var toolbarType = 0
    open var bigToolbarOnlyDashboard = false
    /**
     * This is computed once through getDp when the Config is built, not on each read.
     */
    open var toolbarSize = dp(56)
    open var showToolbarDefaultColor = false
    open var defectClient = ""
    open var hideFilterImage = false
    open var iconBackgroundIconUrl: String? = null
    open var tileBackgroundIconUrl: String? = null
    open var departsLogoRes = 0
    open var departsProviderUrl = ""
    open var iconMapInset: List<Int> = listOf()
    open var iconBackgroundInset: List<Int> = listOf()
    open var iconInset: List<Int> = listOf()
    open var mapboxStylesToSwitch: List<EtMapboxStyle> = listOf()
    open var allowEditDashboard = false
    open var settingsCategories = SettingsCategories(listOf())
    /**
     * Sharing and the leave dialog are the settings that default to on; every other flag here
     * starts off.
     */
    open var shareEnabled = true
    open var tileBackgroundShadowSize = 0
    open var useOldMapComponent = false
    open var useLeaveAppDialog = true
    /** Appended to googleusercontent image urls as "=s<size>"; 0 or less leaves them. */
    open var googleContentResize = 150
    open var bubbleXPercent = 0.8f
    open var bubbleYPercent = 0.2f

    /**
     * Initializers such as toolbarSize call this, so it already runs while the object is being
     * constructed.
     */
    fun dp(value: Int) = getDp(value)
}

/**
 * The name may be null, but every style needs a url.
 */
data class EtMapboxStyle(val name: String?, val url: String)

/** Settings categories, each with its sub-items (key to label), or null. */
data class SettingsCategories(val categories: List<Pair<String, Map<String, String>?>>)
