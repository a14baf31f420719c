/*
 * Stand-in for the et_importer library (not served by any registry): the client configuration
 * hooks that the app's CityguideClientConfig overrides, with the library's plain defaults.
 */
package cz.jalmevel.et_importer.data

import com.tickaroo.tikxml.TikXml
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class BasePreparatorClientConfig {
    open fun getHttpClient(): OkHttpClient = OkHttpClient()

    /** Adapters and options for the TikXml instance that reads the database. */
    open fun interceptTikXml(builder: TikXml.Builder) {}

    /** Adds the JSON converter. */
    open fun interceptRetrofit(builder: Retrofit.Builder) {
        builder.addConverterFactory(GsonConverterFactory.create())
    }

    /** Rewrites each string value read from the database. */
    open fun interceptStringPath(value: String?): String = value ?: ""
}
