package m.mifan.acase.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * HTTP to the camera. A url and its param are joined as they are, so a url that takes a query
 * ends in "?". The async calls complete their Deferred through SendAsyncCallback and its kin: with
 * the converter's result on success, with an exception on a failed status or a broken connection.
 * With logging, fire-and-forget requests print what they get back.
 */
class HttpProtocol(private val logging: Boolean) {

    /**
     * Turns a response body into the caller's type; content is null when the body is missing.
     */
    interface Converter<T> {
        fun onConvert(content: String?): T
    }

    /**
     * One client serves every call and shares its connection pool. It allows 10 s to connect and
     * 15 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private fun request(url: String, param: String?): Request =
        Request.Builder().url(if (param.isNullOrEmpty()) url else url + param).build()

    fun getAsync(url: String, param: String?, converter: Converter<*>): Deferred<Any?> {
        val deferred = CompletableDeferred<Any?>()
        client.newCall(request(url, param)).enqueue(SendAsyncCallback(deferred, converter))
        return deferred
    }

    /**
     * timeout is in seconds and covers the whole call.
     */
    fun getAsyncWithTimeout(url: String, param: String?, timeout: Int, converter: Converter<*>): Deferred<Any?> {
        val deferred = CompletableDeferred<Any?>()
        // The derived client shares this client's dispatcher and pool, so release() stops these
        // calls too.
        client.newBuilder().callTimeout(timeout.toLong(), TimeUnit.SECONDS).build()
            .newCall(request(url, param)).enqueue(SendAsyncCallback(deferred, converter))
        return deferred
    }

    /**
     * Blocking; a failed status throws like the async calls fail.
     */
    fun <T> get(url: String, param: String?, converter: Converter<T>): T {
        // use closes the response even when the converter throws.
        client.newCall(request(url, param)).execute().use { response ->
            if (!response.isSuccessful) throw Exception("HTTP ${response.code} ${response.message}")
            // A missing body reaches the converter as null.
            return converter.onConvert(response.body?.string())
        }
    }

    /**
     * The response itself, its body unread, for callers that parse it their own way.
     */
    fun getResponseAsync(url: String, param: String?): Deferred<Response> {
        val deferred = CompletableDeferred<Response>()
        client.newCall(request(url, param)).enqueue(SendAsyncNoConverterAsyncCallback(deferred))
        return deferred
    }

    /**
     * Sends and forgets; the answer is only printed when logging.
     */
    fun sendAndForget(url: String) {
        // Without logging the answer is dropped unread.
        val callback: Callback = if (logging) LoggingCallback() else RequestCallback {}
        client.newCall(request(url, null)).enqueue(callback)
    }

    /**
     * The body of the answer is not read: the converter gets an empty string on success.
     */
    fun postNoConvertAsync(request: Request, converter: Converter<*>): Deferred<Any?> {
        val deferred = CompletableDeferred<Any?>()
        client.newCall(request).enqueue(SendAsyncNoConverterCallback(deferred, converter))
        return deferred
    }

    fun release() {
        // Cancels every queued and running call, including those from getAsyncWithTimeout, then
        // closes idle connections.
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }
}
