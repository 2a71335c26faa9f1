/*
 * Checks HttpProtocol and its response callbacks, using MockWebServer and responses built by hand.
 * A non-2xx status fails both getAsync and get with an "HTTP <code> <message>" exception, a 200
 * answer goes through the converter, and a server that has been shut down gives an IOException. An
 * upload wrapped in ProgressRequestBodyWrapper must report the full length as its last progress
 * and complete with an empty result whatever the server sends. The last test counts open response
 * bodies to show that every body is closed once the callbacks return.
 */
package m.mifan.acase.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * HttpProtocol's failure and upload paths, and the callbacks that take its answers.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    /**
     * Hands back the body text unchanged, so the tests see exactly what the server sent.
     */
    private object Text : HttpProtocol.Converter<String?> {
        override fun onConvert(content: String?) = content
    }

    @Test
    fun httpFailuresFailTheCall() = runBlocking {
        // The three answers are used in call order: 500 for getAsync, 404 for get, then "ok" for
        // getAsyncWithTimeout.
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("ok"))
        val http = HttpProtocol(false)
        // The URL ends in "?", so the parameters are joined straight on: "/cgi?" plus "a=1" gives
        // the "/cgi?a=1" checked below.
        val url = server.url("/cgi?").toString()
        try {
            http.getAsync(url, "a=1", Text).await()
            fail("a failed status completes")
        } catch (e: Exception) {
            assertEquals("HTTP 500 Server Error", e.message)
        }
        try {
            // The blocking get throws, just as the awaited async call does.
            http.get(url, null, Text)
            fail("a failed status returns")
        } catch (e: Exception) {
            assertEquals("HTTP 404 Client Error", e.message)
        }
        assertEquals("ok", http.getAsyncWithTimeout(url, "b=2", 3, Text).await())
        // takeRequest gives the first recorded request, which is the 500 call, so this checks that
        // its parameters reached the server.
        assertEquals("/cgi?a=1", server.takeRequest().path)
        server.shutdown()
        try {
            // After shutdown nothing listens at the address, so the call must fail with an
            // IOException.
            http.getAsync(url, null, Text).await()
            fail("a closed camera completes")
        } catch (e: java.io.IOException) {
        }
    }

    @Test
    fun uploadReportsEveryByteAndIgnoresTheAnswer() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("anything"))
        val progress = mutableListOf<Pair<Long, Long>>()
        // A 20,000-byte body; the callback keeps each (written, length) pair it is given.
        val body = ProgressRequestBodyWrapper(ByteArray(20_000) { it.toByte() }.toRequestBody(), object : Callback {
            override fun onWriteProgress(writeSize: Long, length: Long) { progress.add(writeSize to length) }
        })
        val request = Request.Builder().url(server.url("/UploadFile")).post(body).build()
        // The server sends "anything", but the result is an empty string.
        assertEquals("", HttpProtocol(true).postNoConvertAsync(request, Text).await())
        // The last report must be the whole body out of the whole body.
        assertEquals(20_000L to 20_000L, progress.last())
        assertEquals(20_000L, server.takeRequest().bodySize)
        server.shutdown()
    }

    @Test
    fun callbacksReleaseEveryAnswerTheyDoNotHandOn() {
        // Rises for each response built and falls when that response's body source is closed, so 0
        // at the end means every body was closed.
        var open = 0
        val request = Request.Builder().url("http://camera/").build()
        fun answer(code: Int): Response {
            open++
            val body = object : ForwardingSource(Buffer().writeUtf8("body")) {
                override fun close() { open--; super.close() }
            }.buffer().asResponseBody()
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("m").body(body).build()
        }
        val call = OkHttpClient().newCall(request)
        // Each callback gets a success and a failure answer; none of their deferreds is ever
        // awaited.
        for (code in listOf(200, 500)) {
            RequestCallback {}.onResponse(call, answer(code))
            LoggingCallback().onResponse(call, answer(code))
            SendAsyncNoConverterCallback(CompletableDeferred(), Text).onResponse(call, answer(code))
        }
        SendAsyncNoConverterAsyncCallback(CompletableDeferred()).onResponse(call, answer(500))
        assertEquals(0, open)
    }
}
