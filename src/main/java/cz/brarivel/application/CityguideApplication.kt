/*
 * At start, themes the application context, publishes it as appContext and installs a default
 * Config into c for the rest of the app.
 */
package cz.brarivel.application

import android.app.Application
import cz.jalmevel.et_kutils.appContext

class CityguideApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // the app context's own theme, so that theme attributes such as primaryEtColor resolve on it
        setTheme(R.style.AppTheme)
        appContext = this
        cz.jalmevel.cityguide.c = Config()
    }
}
