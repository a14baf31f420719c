/*
 * Builds the Retrofit clients for the editor server and for the database download, all on one
 * lazily created OkHttp client and the config's hooks. editorInstance makes a fresh Retrofit each
 * time it is read, with c.editorApiUrl as it is at that moment. loadDatabase downloads the XML,
 * parses it with TikXml and keeps the result in database.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import com.tickaroo.tikxml.TikXml
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.api.LiveDataCallAdapterFactory
import okhttp3.ResponseBody
import pl.gumyns.retrofit_progress.ProgressPool
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface EditorApi {
    @GET("items")
    fun getItems(@Query("slug") slug: String, @Query("guid") guid: String): LiveData<ApiResponse<EditorItemResponse>>

    @POST("items")
    fun saveItem(@Query("slug") slug: String, @Query("guid") guid: String, @Body request: EditorItemSaveRequest): LiveData<ApiResponse<EditorItemResponse>>
}

interface DatabaseApi {
    @GET
    suspend fun download(@Url url: String): ResponseBody
}

/** The app's HTTP clients, built from the current urls in [c]. */
object CityguideClient {
    val pool = ProgressPool()
    val config by lazy { CityguideClientConfig() }
    /** One client for every call: config.getHttpClient() builds a new one each time. */
    val httpClient by lazy { config.getHttpClient() }

    /** The city database that was loaded last. */
    var database: Database? = null

    /**
     * A new Retrofit on each call, all on the shared httpClient. The LiveData adapter lets
     * EditorApi return LiveData<ApiResponse>, and config may change the builder before build.
     */
    fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder().baseUrl(baseUrl).client(httpClient)
        .addCallAdapterFactory(LiveDataCallAdapterFactory())
        .also { config.interceptRetrofit(it) }
        .build()

    val editorInstance: EditorApi get() = retrofit(c.editorApiUrl).create(EditorApi::class.java)

    /** Downloads and parses database.xml from c.preparatorUrl. */
    suspend fun loadDatabase(): Database {
        // The config's converter handles String values; interceptTikXml may add more before the
        // parser is built.
        val tikXml = TikXml.Builder().addTypeConverter(String::class.java, config.stringPathConverter)
            .also { config.interceptTikXml(it) }.build()
        // Retrofit needs a base url that ends in '/', so the base is everything up to the last
        // slash, and the @Url argument gives the full file url.
        val body = retrofit(c.preparatorUrl.substringBeforeLast("/") + "/").create(DatabaseApi::class.java).download(c.preparatorUrl)
        // use closes the body after parsing, also when parsing throws; database is set only after
        // a parse that succeeds.
        return body.use { tikXml.read(it.source(), Database::class.java) }.also { database = it }
    }
}
