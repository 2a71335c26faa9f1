/*
 * Feeds each MStar converter both bad input and well-formed input. Bad input means an HTML error
 * page, empty text, null or error replies, and it should give a failed result or an empty list.
 * KeyValueConverter reads a status line, an OK line and key=value lines. MediaConverter turns XML
 * file listings into media items under a base URL, and MenuConverter turns menu XML into settings.
 * The last test runs CameraProtocol against a started MsStandIn.
 */
package app.camera.menu

import camera.MsStandIn
import kotlinx.coroutines.runBlocking
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the MStar converters make of the camera's answers, good and bad.
 */
@RunWith(RobolectricTestRunner::class)
class MsConvertersTest {
    private val htmlPage = "<html><body><h1>404 Not Found</h1></body></html>"

    @Test
    fun keyValueAnswers() {
        val converter = KeyValueConverter()
        assertFalse(converter.onConvert(htmlPage).isSuccess())
        assertFalse(converter.onConvert("").isSuccess())
        // A nonzero status followed by ERROR fails, and so does a bare ERROR. The successful reply
        // below starts with 0 and then OK.
        assertFalse(converter.onConvert("723\nERROR\n").isSuccess())
        assertFalse(converter.onConvert("ERROR").isSuccess())
        // For the duplicate key A the first value wins, giving 1 rather than 2. The line for B,
        // which has a second equals sign, yields an empty value rather than x=y.
        val result = converter.onConvert("0\nOK\nCamera.Menu.A=1\nCamera.Menu.B=x=y\nCamera.Menu.A=2\n") as CameraProtocol.CommandResult
        assertTrue(result.isSuccess())
        assertEquals("1", result.value("Camera.Menu.A"))
        assertEquals("", result.value("Camera.Menu.B"))
    }

    @Test
    fun mediaListings() {
        val converter = MediaConverter("http://cam")
        assertTrue(converter.onConvert(htmlPage).isEmpty())
        assertTrue(converter.onConvert("").isEmpty())
        assertTrue(converter.onConvert(null).isEmpty())
        // Builds a listing with one file. The root element sets the type: DCIM gives video, Photo
        // gives photo, and Event gives emergency.
        val listing = { root: String, name: String ->
            "<?xml version=\"1.0\"?>\n<$root>\n<file>\n<name>$name</name>\n<format>${name.substringAfterLast(".")}</format>\n" +
                "<size>12</size>\n<time>2024-05-01 09:00:00</time>\n</file>\n<amount>1</amount>\n</$root>"
        }
        val video = converter.onConvert(listing("DCIM", "/SD/Normal/F/A.MP4")).single()
        assertEquals(MEDIA_TYPE_VIDEO, video.type)
        // The source is the base URL followed by the name, the thumbnail inserts /thumb between
        // them, and fileName is the text after the last slash.
        assertEquals("http://cam/SD/Normal/F/A.MP4", video.source)
        assertEquals("http://cam/thumb/SD/Normal/F/A.MP4", video.thumbUrl)
        assertEquals("A.MP4", video.fileName)
        assertEquals(12L, video.size)
        assertEquals(MEDIA_TYPE_PHOTO, converter.onConvert(listing("Photo", "/SD/Photo/F/B.JPG")).single().type)
        assertEquals(MEDIA_TYPE_EMERGENCY, converter.onConvert(listing("Event", "/SD/Event/F/C.MP4")).single().type)
    }

    @Test
    fun menuXml() {
        val converter = MenuConverter()
        assertTrue(converter.onConvert(null).isEmpty())
        assertTrue(converter.onConvert(htmlPage).isEmpty())
        // MsStandIn.MENU, keyed by each item's config, gives ten settings.
        val menu = converter.onConvert(MsStandIn.MENU).associateBy { it.getConfig() }
        assertEquals(10, menu.size)
        val resolution = menu["VideoRes"]!!
        assertEquals("UIList", resolution.ui)
        assertEquals("Size of recorded videos", resolution.description)
        // Each option keeps its value and its display name separately.
        assertEquals(listOf("1080P30", "720P30"), resolution.options.map { it.value })
        assertEquals(listOf("1080P 30fps", "720P 30fps"), resolution.options.map { it.name })
        assertEquals(5, menu["About"]!!.options.size)
        // An itemMenu nested in a menu becomes a sub-item with its own id.
        val bare = converter.onConvert("<menu id=\"A\" title=\"A\"><itemMenu id=\"a\" title=\"a\"></itemMenu></menu>").single()
        assertEquals("a", bare.subItems.single().id)
    }

    @Test
    fun failedStatusGivesNothing() = runBlocking {
        // start() returns the camera, and the finally block stops it even if an assertion fails.
        val camera = MsStandIn().start()
        try {
            val protocol = CameraProtocol()
            // On the same protocol and server, missing.xml gives no items and menu.xml gives ten.
            assertTrue(protocol.getMenuList("missing.xml").isEmpty())
            assertEquals(10, protocol.getMenuList("menu.xml").size)
            protocol.release()
        } finally {
            camera.stop()
        }
    }
}
