/*
 * Stand-in for the OneSignal push SDK (not served here): a push service is outside this app, so
 * only the device id is kept, one random id per install.
 */
package com.onesignal

import android.content.Context
import cz.jalmevel.et_kutils.appContext
import java.util.UUID

object OneSignal {
    /**
     * This stub makes the id and keeps it on the device; the OneSignal SDK gets its id from its
     * server.
     */
    val deviceId: String
        get() = appContext.getSharedPreferences("onesignal", Context.MODE_PRIVATE).let { prefs ->
            prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
        }
}
