/*
 * Sets up networking for the preparator client and cleans image paths read from XML. getHttpClient
 * builds an OkHttpClient with debugging interceptors, progress tracking and 20-second read and
 * write timeouts. interceptTikXml and interceptRetrofit add the XML and converter settings.
 * ProgressInterceptor and ProgressConverterFactory are both given CityguideClient.pool.
 * stringPathConverter ties getHttpClient and interceptStringPath together, so each path it
 * converts is resized if needed and unescaped.
 */
package cz.jalmevel.cityguide.preparator

import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.tickaroo.tikxml.TikXml
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_importer.data.BasePreparatorClientConfig
import cz.jalmevel.et_importer.data.model.Commands
import cz.jalmevel.et_importer.data.typeadapterxml.CommandsTypeAdapter
import cz.jalmevel.et_importer.data.typeconverterxml.StringPathTypeConverter
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.appContext
import okhttp3.OkHttpClient
import pl.gumyns.retrofit_progress.ProgressConverterFactory
import pl.gumyns.retrofit_progress.ProgressInterceptor
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

class CityguideClientConfig : BasePreparatorClientConfig() {
	/**
	 * The converter is built on first access, and it gets its own client, because each call to
	 * getHttpClient builds a new one.
	 */
	val stringPathConverter by lazy { StringPathTypeConverter(getHttpClient(), ::interceptStringPath) }

	override fun interceptTikXml(builder: TikXml.Builder) {
		// The lambda given to the Commands adapter ignores both arguments and does nothing.
		builder.addTypeAdapter(Commands::class.java, CommandsTypeAdapter { _, _ -> })
		// XML that the adapters do not read raises an exception only in dev or debug builds.
		if(DevPrefs.isDevOrDebug()) {
			builder.exceptionOnUnreadXml(true)
		}
	}
	override fun getHttpClient(): OkHttpClient = OkHttpClient.Builder()
			.addFlipperInterceptor()
			.addNetworkInterceptor(ChuckerInterceptor(appContext))
			.addInterceptor(ProgressInterceptor(CityguideClient.pool))
			.readTimeout(20, TimeUnit.SECONDS)
			.writeTimeout(20, TimeUnit.SECONDS)
			.build()

	override fun interceptRetrofit(builder: Retrofit.Builder) {
		// Retrofit asks converter factories in the order they were added, so the progress
		// converter comes before any that super adds.
		builder.addConverterFactory(ProgressConverterFactory(CityguideClient.pool))
		super.interceptRetrofit(builder)
	}

	override fun interceptStringPath(value: String?): String {
		// Null becomes an empty string. With size 150, a googleusercontent URL gains "=s150". The
		// "&amp;" unescaping happens in every case, after any suffix is added.
		var retval = value ?: ""

		val size = c.googleContentResize

		if (size > 0) {
			// The original value is passed, not retval, so a null or blank value still becomes ""
			// here.
			retval = getGoogleContentUrl(value, size)
		}

		return retval.replace("&amp;", "&")
	}

	// appends something like "=s150" to change thumbnail size
	private fun getGoogleContentUrl(url: String?, imageSize: Int): String {

		if (url == null || url.isBlank()) {
			return ""
		}

		if (url.contains("googleusercontent.com")) {
			return "$url=s$imageSize"
		} else {
			return url
		}
	}
}
