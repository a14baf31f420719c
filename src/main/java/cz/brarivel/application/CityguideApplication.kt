package cz.brarivel.application

import android.app.Application
import cz.jalmevel.et_kutils.appContext

class CityguideApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = this
        cz.jalmevel.cityguide.c = Config()
    }
}
