/*
 * Checks how HisiProtocol reports failures when the camera sends something other than its usual
 * lines. Each test queues canned MockWebServer answers, and the protocol calls that follow are
 * served them in the same order, so the order of answer() calls must match the order of protocol
 * calls. start() points the camera.host property at the server before any call is made. stop()
 * clears the property and releases the protocol before the server shuts down.
 */
package app.allelin

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What HisiProtocol makes of answers that are not the camera's `var key="value";` lines, through
 * HttpProtocol and ResponseConverter, with the camera setting pointed at a MockWebServer.
 * Robolectric, as every test here: android-all on a plain JVM breaks android.os.Build for the rest.
 */
@RunWith(RobolectricTestRunner::class)
class HisiProtocolTest {
    private val server = MockWebServer()
    private val protocol = HisiProtocol()

    @Before
    fun start() {
        server.start()
        // The property is built from this run's host and port, so it has to be set after start()
        // and before the first protocol call.
        System.setProperty("camera.host", "${server.hostName}:${server.port}:0")
    }

    @After
    fun stop() {
        System.clearProperty("camera.host")
        // Clearing the property first means a later test never reads this server's port.
        protocol.release()
        server.shutdown()
    }

    private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun anHtmlPageOrAnEmptyBodyIsAFormatError() = runBlocking {
        answer(200, "<html><body>Not a CGI</body></html>")
        answer(200, "")
        // setMode is served the HTML page and reset is served the empty body, so both results
        // carry ERROR_CGI_FORMAT_ERROR.
        val html = protocol.setMode("PHOTO")
        val empty = protocol.reset()
        assertFalse(html.success)
        assertEquals(ERROR_CGI_FORMAT_ERROR, html.code)
        assertEquals(ERROR_CGI_FORMAT_ERROR, empty.code)
        // The mode value goes into the -workmode query parameter as passed.
        assertEquals("/cgi-bin/hisnet/setworkmode.cgi?-workmode=PHOTO", server.takeRequest().path)
    }

    @Test
    fun aFailedStatusIsAnError() = runBlocking {
        answer(500, "var Success=\"1\";")
        answer(404, "")
        // The 500 counts as a failure even though its body has a success line, and the message is
        // built from the status code and reason. The 404 that follows makes getSdcardUsage return
        // null.
        val failed = protocol.formatSdcard()
        assertEquals(CODE_ERROR, failed.code)
        assertEquals("HTTP 500 Server Error", failed.message)
        assertNull(protocol.getSdcardUsage())
    }

    @Test
    fun svrFuncResultWinsOverSuccess() = runBlocking {
        // Success is 1, but SvrFuncResult decides the outcome: the result is CODE_ERROR, and the
        // SvrFuncResult value becomes its message.
        answer(200, "var Success=\"1\";\nvar SvrFuncResult=\"-3333\";\n")
        answer(200, "var count=\"7\";\n")
        val result = protocol.deleteFile("sdcard/norm/a.MP4")
        assertEquals(CODE_ERROR, result.code)
        assertEquals("-3333", result.message)
        // The next answer is plain, so its count of 7 comes back as an Int.
        assertEquals(7, protocol.getMediaCount("norm"))
    }

    @Test
    fun blockingCallsFailTheSameWay() {
        answer(200, "var SvrFuncResult=\"-4444\";")
        answer(503, "")
        // The blocking calls turn the same two failures into an empty string and a null instead of
        // a result object.
        assertEquals("", protocol.getParameterValue("NORM_REC", "NO_SUCH"))
        assertNull(protocol.getParameterItemsSync("NORM_REC", "MEDIAMODE"))
    }
}
