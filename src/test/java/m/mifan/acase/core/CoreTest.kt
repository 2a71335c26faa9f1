package m.mifan.acase.core

import android.content.Context
import android.net.ConnectivityManager
import androidx.activity.ComponentActivity
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.upload.Callback
import m.mifan.acase.core.upload.ProgressRequestBodyWrapper
import m.mifan.acase.core.viewmodel.ScopeViewModel
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * HttpProtocol's failure and upload paths, and what the camera screens rest on: a view model's
 * scope ends with its screen, and a lost Wi-Fi is reported.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    private object Text : HttpProtocol.Converter<String?> {
        override fun onConvert(content: String?) = content
    }

    @Test
    fun httpFailuresFailTheCall() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody("ok"))
        val http = HttpProtocol(false)
        val url = server.url("/cgi?").toString()
        try {
            http.getAsync(url, "a=1", Text).await()
            fail("a failed status completes")
        } catch (e: Exception) {
            assertEquals("HTTP 500 Server Error", e.message)
        }
        try {
            http.get(url, null, Text)
            fail("a failed status returns")
        } catch (e: Exception) {
            assertEquals("HTTP 404 Client Error", e.message)
        }
        assertEquals("ok", http.getAsyncWithTimeout(url, "b=2", 3, Text).await())
        assertEquals("/cgi?a=1", server.takeRequest().path)
        server.shutdown()
        try {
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
        val body = ProgressRequestBodyWrapper(ByteArray(20_000) { it.toByte() }.toRequestBody(), object : Callback {
            override fun onWriteProgress(writeSize: Long, length: Long) { progress.add(writeSize to length) }
        })
        val request = Request.Builder().url(server.url("/UploadFile")).post(body).build()
        assertEquals("", HttpProtocol(true).postNoConvertAsync(request, Text).await())
        assertEquals(20_000L to 20_000L, progress.last())
        assertEquals(20_000L, server.takeRequest().bodySize)
        server.shutdown()
    }

    @Test
    fun scopeEndsWithItsScreenAndLostWifiIsReported() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val model = ScopeViewModel(activity, activity)
        val events = mutableListOf<String>()
        WifiObserver(activity, object : WifiObserver.Event {
            override fun onLost(lost: Boolean) { events.add("lost $lost") }
            override fun onConnection(connect: Boolean) { events.add("connected $connect") }
        })
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val registered = connectivity.networkCallbacks.size
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        assertEquals(listOf("lost true"), events)
        assertTrue(model.scope.coroutineContext[kotlinx.coroutines.Job]!!.isActive)
        controller.destroy()
        assertFalse(model.scope.coroutineContext[kotlinx.coroutines.Job]!!.isActive)
        assertEquals(registered - 1, connectivity.networkCallbacks.size)
    }
}
