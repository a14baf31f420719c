/*
 * Keeps the PIN and the identity sign-in in the private "cityguide" shared preferences, storing
 * objects as Gson JSON strings. Every getter reads the preferences again, so nothing is cached in
 * memory except the authorized flag.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import com.google.gson.Gson
import cz.jalmevel.et_kutils.appContext

/**
 * A getter, so appContext is read at each use and not when this file's class loads.
 */
private val prefs get() = appContext.getSharedPreferences("cityguide", Context.MODE_PRIVATE)
private val gson = Gson()

object CityguidePrefs {
    var pin: String?
        get() = prefs.getString("pin", null)
        set(value) = prefs.edit().putString("pin", value).apply()

    /** Whether the PIN was entered since the app started. */
    var authorized = false

    fun isAuthorized() = authorized
}

data class NiaRegRes(val userName: String?)
data class NiaUser(val name: String?)
data class NiaJWTTokenRes(val token: String?, val user: NiaUser?)

/** The sign-in to the national identity service. */
object NiaPrefs {
    var niaRegRes: NiaRegRes?
        get() = prefs.getString("niaRegRes", null)?.let { gson.fromJson(it, NiaRegRes::class.java) }
        set(value) = prefs.edit().putString("niaRegRes", value?.let { gson.toJson(it) }).apply()

    var niaJWTTokenRes: NiaJWTTokenRes?
        get() = prefs.getString("niaJWTTokenRes", null)?.let { gson.fromJson(it, NiaJWTTokenRes::class.java) }
        set(value) = prefs.edit().putString("niaJWTTokenRes", value?.let { gson.toJson(it) }).apply()

    /**
     * Null when no token response was saved or it holds no token; NiaRepository then reports
     * NoRegistrationException.
     */
    val token get() = niaJWTTokenRes?.token
}

data class ErrorMessage(val title: String?, val msg: String?)
data class ErrorRes(val error: ErrorMessage?)

class ErrorUtils {
    /** The server's error JSON {"error": {"title", "msg"}}, or null for anything else. */
    fun errorFromJson(json: String?): ErrorRes? = try {
        gson.fromJson(json, ErrorRes::class.java)
    } catch (e: Exception) {
        null
    }
}
