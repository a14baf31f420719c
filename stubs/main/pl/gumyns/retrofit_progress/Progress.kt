/*
 * Stand-in for the retrofit-progress library (not served by any registry): download progress of
 * the app's HTTP calls, reported to the listeners of a ProgressPool.
 */
package pl.gumyns.retrofit_progress

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import retrofit2.Converter
import java.util.concurrent.CopyOnWriteArrayList

/** Listeners of (url, bytes read, total bytes or -1); a call is done when read equals total. */
class ProgressPool {
    private val listeners = CopyOnWriteArrayList<(String, Long, Long) -> Unit>()

    fun addListener(listener: (String, Long, Long) -> Unit) = listeners.add(listener)
    fun removeListener(listener: (String, Long, Long) -> Unit) = listeners.remove(listener)
    fun report(url: String, read: Long, total: Long) = listeners.forEach { it(url, read, total) }
}

/** Counts the bytes of each response body as they are read. */
class ProgressInterceptor(private val pool: ProgressPool) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body() ?: return response
        val url = chain.request().url().toString()
        return response.newBuilder().body(object : ResponseBody() {
            private val source = Okio.buffer(object : ForwardingSource(body.source()) {
                var read = 0L
                override fun read(sink: Buffer, byteCount: Long): Long = super.read(sink, byteCount).also {
                    read += if (it > 0) it else 0
                    pool.report(url, read, if (it == -1L) read else body.contentLength())
                }
            })
            override fun contentType(): MediaType? = body.contentType()
            override fun contentLength() = body.contentLength()
            override fun source(): BufferedSource = source
        }).build()
    }
}

/** Leaves conversion to the next factories; the pool is kept for the library's signature, ProgressInterceptor reports. */
class ProgressConverterFactory(val pool: ProgressPool) : Converter.Factory()
