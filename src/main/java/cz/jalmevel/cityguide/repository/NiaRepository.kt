/*
 * Fetches a card's detail from the card server on a background thread and reports it as a LiveData
 * Resource. cardDetail returns at once with LOADING and the cached detail, then posts what load
 * returns. Details that load successfully are kept in memory by card id, so later calls and errors
 * can still show them.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.CardDetail
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.utils.ErrorUtils
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_kutils.network.vo.Resource
import okhttp3.Request
import kotlin.concurrent.thread

/** The citizen cards from the card server at c.clientBaseUrl. */
object NiaRepository {
    /**
     * Access log dates are parsed with this pattern; a date in another shape makes fromJson throw,
     * and load turns that into ERROR.
     */
    private val gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
    /**
     * The last good detail per card id, written from the loading threads and kept for the life of
     * the process.
     */
    private val stored = HashMap<String, CardDetail>()

    /**
     * LOADING with the detail stored last, then SUCCESS, or ERROR with the stored detail: no token or
     * HTTP 401 gives NoRegistrationException, 403 NiaRegistrationException, another error its body.
     */
    fun cardDetail(id: String): LiveData<Resource<CardDetail>> {
        val data = MutableLiveData(Resource.loading(stored[id]))
        // postValue, because load runs off the main thread; each call starts a thread of its own.
        thread { data.postValue(load(id)) }
        return data
    }

    private fun load(id: String): Resource<CardDetail> {
        // With no stored token, no request is made.
        val token = NiaPrefs.token ?: return Resource.error(null, stored[id], NoRegistrationException())
        return try {
            val request = Request.Builder().url("${c.clientBaseUrl}cards/$id").header("Authorization", "Bearer $token").build()
            CityguideClient.httpClient.newCall(request).execute().use { response ->
                val body = response.body()?.string()
                when {
                    response.isSuccessful -> Resource.success(gson.fromJson(body, CardDetail::class.java).also { stored[id] = it })
                    response.code() == 401 -> Resource.error(body, stored[id], NoRegistrationException())
                    // The 403 body is read as the error JSON; when it isn't that JSON, the
                    // exception gets a null title and message.
                    response.code() == 403 -> ErrorUtils().errorFromJson(body)?.error.let {
                        Resource.error(body, stored[id], NiaRegistrationException(it?.title, it?.msg))
                    }
                    else -> Resource.error(body, stored[id])
                }
            }
        } catch (e: Exception) {
            // Network and parse failures become ERROR, with the exception's message and the cached
            // detail.
            Resource.error(e.message, stored[id], e)
        }
    }
}
