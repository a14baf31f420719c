/*
 * The app's servers as stubs on this machine (okhttp's MockWebServer with a dispatcher): the city
 * database (stubs/test/database.xml), the editor API (items per slug in memory: list, create,
 * update, photos) and the card API (cards put in by the run; a bearer token is required).
 */
package cz.jalmevel.stubs

import android.util.Base64
import com.google.gson.Gson
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.preparator.EditorItemResponse
import cz.jalmevel.cityguide.preparator.EditorItemSaveRequest
import cz.jalmevel.cityguide.preparator.EditorItemWithAttributesRes
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File

class StubServer : Dispatcher() {
    private val server = MockWebServer()
    private val gson = Gson()
    var database = File("stubs/test/database.xml").readText()
    /** Editor items by section slug. */
    val items = HashMap<String, MutableList<EditorItemWithAttributesRes>>()
    val photos = ArrayList<ByteArray>()
    /** Card detail JSON by card id. */
    val cards = HashMap<String, String>()
    /** The only bearer token taken; null takes any. */
    var requiredToken: String? = null
    /** The answer to the next request instead of the usual one, e.g. an error. */
    var nextAnswer: MockResponse? = null

    /** Starts the server and points the app's urls at it. */
    fun start() = apply {
        server.dispatcher = this
        server.start()
        c.preparatorUrl = server.url("/database.xml").toString()
        c.editorApiUrl = server.url("/editor/").toString()
        c.clientBaseUrl = server.url("/card/").toString()
    }

    fun stop() = server.shutdown()

    private fun json(body: Any?, code: Int = 200) = MockResponse().setResponseCode(code).setBody(gson.toJson(body))

    override fun dispatch(request: RecordedRequest): MockResponse {
        nextAnswer?.let { nextAnswer = null; return it }
        val url = request.requestUrl
        val path = url.encodedPath()
        return when {
            path == "/database.xml" -> MockResponse().setBody(database)
            path == "/editor/items" && request.method == "GET" -> json(EditorItemResponse(null, null, null, items[url.queryParameter("slug")] ?: listOf()))
            path == "/editor/items" -> save(url.queryParameter("slug") ?: "", gson.fromJson(request.body.readUtf8(), EditorItemSaveRequest::class.java))
            path.startsWith("/editor/photos/") -> MockResponse().setBody(Buffer().write(photos[path.substringAfterLast('/').toInt()]))
            path.startsWith("/card/cards/") -> card(request, path.substringAfterLast('/'))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Stores a new or edited item: its photos less the removed ones, plus the new ones. */
    private fun save(slug: String, request: EditorItemSaveRequest): MockResponse {
        val list = items.getOrPut(slug) { ArrayList() }
        val newUrls = request.photos.map {
            photos.add(Base64.decode(it, Base64.DEFAULT))
            server.url("/editor/photos/${photos.size - 1}").toString()
        }
        val old = list.firstOrNull { it.id != null && it.id == request.item.id }
        val item = request.item.copy(
            id = request.item.id ?: "${slug}-${list.size + 1}",
            photos = (old?.photos ?: listOf()) - request.removedImageUrls.toSet() + newUrls
        )
        if (old != null) list[list.indexOf(old)] = item else list.add(item)
        return json(EditorItemResponse(null, null, null, listOf(item)))
    }

    private fun card(request: RecordedRequest, id: String): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (token.isNullOrBlank() || (requiredToken != null && token != requiredToken)) return json(error("Neplatné přihlášení", "Přihlaste se znovu."), 401)
        return cards[id]?.let { MockResponse().setBody(it) } ?: json(error("Karta nenalezena", "Karta $id neexistuje."), 404)
    }

    fun error(title: String, msg: String) = mapOf("error" to mapOf("title" to title, "msg" to msg))
}
