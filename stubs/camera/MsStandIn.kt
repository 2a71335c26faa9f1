/*
 * Stand-in for an MStar dash camera, a device that is not rebuilt here. It answers the camera's
 * Config.cgi commands (get/set/del/dir/reardir/setcamid) in the camera's "code, text, key=value"
 * lines, serves the menu XML, the card's files and their thumbnails, takes firmware uploads, and
 * pushes "event: ..." lines on its event socket. Every answer comes from its own small state:
 * a set is read back, a delete removes, a recording lands as a file, a format empties the card.
 */
package camera

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class MsStandIn : StandInCamera() {
    /** A file on the card: its bytes and when it was made. */
    class CardFile(val bytes: ByteArray, val time: Long)

    /** The Camera.Menu.* settings, as "Camera.Menu.X" to value. */
    val values = ConcurrentHashMap(defaults())

    /** The card's files by path, e.g. "/SD/Normal/ch0/FILE240501-100000F.MP4" (ch1 holds the rear shots). */
    val files = ConcurrentHashMap<String, CardFile>()

    /** Firmware that was uploaded, by file name. */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    @Volatile var recording = false
    @Volatile var playback = "exit"
    @Volatile var cameraId = "Front"
    @Volatile var heartbeats = 0

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val nameFormat = SimpleDateFormat("yyMMdd-HHmmss", Locale.US)

    init {
        val day1 = timeFormat.parse("2024-05-01 09:00:00")!!.time
        val day2 = timeFormat.parse("2024-05-02 09:00:00")!!.time
        for (i in 0 until 24) addVideo("/SD/Normal/ch0/", "F", (if (i < 12) day1 else day2) + i * 60_000L)
        for (i in 0 until 2) addVideo("/SD/Normal/ch1/", "R", day1 + i * 60_000L)
        addPhoto(day1)
        addPhoto(day1 + 60_000L)
        addPhoto(day2)
        addVideo("/SD/Event/ch0/", "F", day2 + 3_600_000L)
    }

    /** Takes the card out or puts it back, and tells the connected app. */
    fun plugSdCard(inserted: Boolean) {
        values[SD] = if (inserted) "READY" else "NO_CARD"
        pushEvent(if (inserted) "event: sd card plugin" else "event: sd card plugout")
    }

    override fun answer(method: String, path: String, query: List<Pair<String, String>>, body: ByteArray): Reply {
        val param = query.toMap()
        return when {
            path == "/cgi-bin/Config.cgi" -> command(param["action"] ?: "", param)
            path == "/menu.xml" -> Reply(200, MENU.toByteArray(), "text/xml")
            path == "/UploadFile" || path == "/cgi-bin/FWupload.cgi" -> upload(body)
            path.startsWith("/thumb/") && files.containsKey(path.removePrefix("/thumb")) ->
                Reply(200, image(if (path.contains("/ch1/")) Color.BLUE else Color.ORANGE, "png"), "image/png")
            files.containsKey(path) -> Reply(200, files[path]!!.bytes, "application/octet-stream")
            else -> Reply(404, "not found".toByteArray())
        }
    }

    private fun command(action: String, param: Map<String, String>): Reply {
        val property = param["property"] ?: ""
        return when (action) {
            "get" -> get(property)
            "set" -> set(property, param["value"] ?: "")
            "del" -> if (files.remove(property.replace("$", "/")) != null) ok() else fail()
            "dir", "reardir" -> listing(action == "reardir", property, param)
            "setcamid" -> if (property == "Front" || property == "Rear") ok().also { cameraId = property } else fail()
            else -> fail()
        }
    }

    private fun get(property: String): Reply {
        val live = mapOf(
            "FrontCam" to "rtsp://127.0.0.1:$httpPort/liveRTSP/av4",
            "RearCam" to "rtsp://127.0.0.1:$httpPort/liveRTSP/av5",
            "Camera.Preview.MJPEG.status.record" to if (recording) "Recording" else "Standby",
            "Camera.Preview.MJPEG.status.mode" to if (values[MODE] == "Photo") "Photo" else "Video",
            "Camera.Preview.Source.Totals" to (values["Camera.Menu.CamNum"] ?: "1"),
            "Camera.Menu.SDInfo" to sdInfo()
        )
        val all = live + values
        val found = when {
            property.endsWith(".*") -> all.filterKeys { it.startsWith(property.dropLast(1)) }
            property in all -> mapOf(property to all[property]!!)
            "Camera.Menu.$property" in all -> mapOf("Camera.Menu.$property" to all["Camera.Menu.$property"]!!)
            else -> return fail()
        }
        return ok(found.entries.sortedBy { it.key }.joinToString("") { "${it.key}=${it.value}\n" })
    }

    private fun set(property: String, value: String): Reply {
        val cardReady = values[SD] == "READY"
        when (property) {
            "Playback" -> if (value == "heartbeat") heartbeats++ else playback = value
            "Video" -> when {
                !cardReady -> return fail()
                value == "capture" -> addPhoto(System.currentTimeMillis())
                value == "record" -> {
                    if (recording) addVideo("/SD/Normal/ch0/", "F", System.currentTimeMillis())
                    recording = !recording
                }
                else -> return fail()
            }
            "SD0" -> if (cardReady) files.clear() else return fail()
            "FactoryReset" -> defaults().forEach { (key, default) -> if (key != SD) values[key] = default }
            "StorageInfo" -> {
                values["Camera.Menu.StorageInfo2"] = values["Camera.Menu.StorageInfo1"] ?: ""
                values["Camera.Menu.StorageInfo1"] = values["Camera.Menu.StorageInfo"] ?: ""
                values["Camera.Menu.StorageInfo"] = value
            }
            "TimeSettings", "Net" -> {}
            else -> {
                val key = if (property.startsWith("Camera.Menu.")) property else "Camera.Menu.$property"
                if (!values.containsKey(key) || key == SD) return fail()
                values[key] = value
            }
        }
        return ok()
    }

    /** The files of one directory, newest first, as the camera lists them. */
    private fun listing(rear: Boolean, property: String, param: Map<String, String>): Reply {
        val dir = when (property) {
            "DCIM" -> "/SD/Normal/"
            "Photo" -> "/SD/Photo/"
            "Event" -> "/SD/Event/"
            else -> return fail()
        } + if (rear) "ch1/" else "ch0/"
        if (rear && (values["Camera.Menu.CamNum"] ?: "1") == "1") return fail()
        val from = param["from"]?.toIntOrNull() ?: 0
        val count = param["count"]?.toIntOrNull() ?: 20
        val page = files.entries.filter { it.key.startsWith(dir) }
            .sortedByDescending { it.value.time }
            .drop(from).take(count)
        val xml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$property>\n")
        page.forEach { (name, file) ->
            xml.append("<file>\n<name>$name</name>\n<format>${name.substringAfterLast(".").lowercase()}</format>\n")
                .append("<size>${file.bytes.size}</size>\n<attr>RW</attr>\n<time>${timeFormat.format(Date(file.time))}</time>\n</file>\n")
        }
        xml.append("<amount>${page.size}</amount>\n</$property>\n")
        return Reply(200, xml.toString().toByteArray(), "text/xml")
    }

    /** A multipart form with one "file" part; the part's bytes land under its file name. */
    private fun upload(body: ByteArray): Reply {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n")
        val name = Regex("filename=\"([^\"]*)\"").find(text)?.groupValues?.get(1)
        val start = text.indexOf("\r\n\r\n")
        val end = text.indexOf("\r\n$boundary", start)
        if (boundary.isEmpty() || name == null || start < 0 || end < 0) return Reply(400, "bad upload".toByteArray())
        uploads[name] = body.copyOfRange(start + 4, end)
        return Reply(200, "OK".toByteArray())
    }

    /** Free and total space of a 30 GB card in MB, "free|total"; each file takes whole KBs. */
    private fun sdInfo(): String {
        val usedKb = files.values.sumOf { (it.bytes.size + 1023L) / 1024 }
        return String.format(Locale.US, "%.2fMB|%.2fMB", 30720 - usedKb / 1024.0, 30720.0)
    }

    private fun addVideo(dir: String, side: String, time: Long) {
        val name = "${dir}FILE${nameFormat.format(Date(time))}$side.MP4"
        files[name] = CardFile("stand-in video $name\n".repeat(40).toByteArray(), time)
    }

    private fun addPhoto(time: Long) {
        files["/SD/Photo/ch0/IMG${nameFormat.format(Date(time))}F.JPG"] = CardFile(image(Color.GREEN, "jpg"), time)
    }

    private fun ok(lines: String = "") = Reply(200, "0\nOK\n$lines".toByteArray())

    private fun fail() = Reply(200, "723\nERROR\n".toByteArray())

    private fun image(color: Color, format: String): ByteArray {
        val picture = BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { this.color = color; fillRect(0, 0, 16, 12); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(picture, format, it) }.toByteArray()
    }

    companion object {
        private const val SD = "Camera.Menu.SD0"
        private const val MODE = "Camera.Menu.UIMode"

        fun defaults() = mapOf(
            "Camera.Menu.FWversion" to "MS-1.0.3",
            "Camera.Menu.OsType" to "linux",
            SD to "READY",
            "Camera.Menu.CamNum" to "2",
            "Camera.Menu.WiFiSSID" to "DASHCAM-STANDIN",
            "Camera.Menu.WiFiPassd" to "12345678",
            "Camera.Menu.VideoRes" to "1080P30",
            "Camera.Menu.ImageRes" to "12M",
            "Camera.Menu.AutoRec" to "ON",
            "Camera.Menu.GSensor" to "LEVEL2",
            MODE to "Video",
            "Camera.Menu.RunningTime" to "12h",
            "Camera.Menu.StorageInfo" to "",
            "Camera.Menu.StorageInfo1" to "",
            "Camera.Menu.StorageInfo2" to ""
        )

        /** The settings menu, one <menu> per setting: a description, then its options. */
        val MENU = """
            <?xml version="1.0" encoding="UTF-8"?>
            <menulist>
            <menu id="VideoRes" title="Video resolution" uiType="UIList"><description>Size of recorded videos</description>
            <item id="1080P30">1080P 30fps</item><item id="720P30">720P 30fps</item></menu>
            <menu id="ImageRes" title="Photo resolution" uiType="UIList"><description>Size of photos</description>
            <item id="12M">12M</item><item id="8M">8M</item></menu>
            <menu id="AutoRec" title="Record on start" uiType="UISwitch"><description>Start recording when powered</description>
            <item id="ON">On</item><item id="OFF">Off</item></menu>
            <menu id="GSensor" title="Collision sensitivity" uiType="UISeekBar"><description>Locks a video on impact</description>
            <item id="LEVEL0">0</item><item id="LEVEL5">5</item></menu>
            <menu id="WiFiSSID" title="Wi-Fi name" uiType="UIAction"><description>Name of the camera's Wi-Fi</description></menu>
            <menu id="WiFiPassd" title="Wi-Fi password" uiType="UIAction"><description>Password of the camera's Wi-Fi</description></menu>
            <menu id="SD0" title="Format SD card" uiType="UISDFormat"><description>Erases every file on the card</description></menu>
            <menu id="FactoryReset" title="Factory reset" uiType="UIReset"><description>Restores every setting</description></menu>
            <menu id="FWupload" title="Firmware upgrade" uiType="UIUpload"><description>Upload a firmware file</description></menu>
            <menu id="About" title="About device" uiType="UIAbout"><description>Version and logins</description>
            <item id="FWversion">Version</item><item id="RunningTime">Running time</item><item id="StorageInfo">This login</item>
            <item id="StorageInfo1">Previous login</item><item id="StorageInfo2">Earlier login</item></menu>
            </menulist>
        """.trimIndent()
    }
}
