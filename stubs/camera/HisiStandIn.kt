/*
 * Stand-in for a HiSilicon dash camera (a device, not rebuilt here): it answers the CGI calls that
 * app.allelin.HisiProtocol sends to /cgi-bin/hisnet/<name>.cgi, in the camera's `var key="value";`
 * form, from a small state of its own (files, settings, work mode, recording, SD card, Wi-Fi), and
 * serves the files and their .THM thumbnails for download. Unknown CGIs, unknown settings and bad
 * arguments get a SvrFuncResult code, as a camera gives. Start it with start() (see StandInCamera).
 */
package camera

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class HisiStandIn : StandInCamera() {

    /** A file on the card; dir is norm, emr or photo. */
    class CameraFile(val dir: String, val name: String, val bytes: ByteArray, val seconds: Int) {
        val path: String get() = "/sdcard/$dir/$name"
    }

    private val defaultSettings = mapOf(
        "MEDIAMODE" to "1080P30", "AUDIO" to "1", "PARKING_MODE" to "OFF",
        "VOLTAGE_PROTECT" to "12.0", "LOOP_TIME" to "1", "GSR_SENSITIVITY" to "MID",
    )
    private val items = mapOf(
        "MEDIAMODE" to listOf("1080P30", "720P30", "480P30"), "AUDIO" to listOf("1", "0"),
        "PARKING_MODE" to listOf("OFF", "LOW", "MID", "HIGH"), "VOLTAGE_PROTECT" to listOf("11.8", "12.0", "12.2"),
        "LOOP_TIME" to listOf("1", "3", "5"), "GSR_SENSITIVITY" to listOf("OFF", "LOW", "MID", "HIGH"),
    )

    val files = CopyOnWriteArrayList<CameraFile>()
    val settings = LinkedHashMap(defaultSettings)
    var workMode = "NORM_REC"
    var recording = true
    /** 0 no card, 1 normal, 2 not mounted, 3 read only, 4 not partitioned. */
    var sdStatus = 1
    val sdTotal = 30528
    var ssid = "HiCam_5A3C"
    var password = "12345678"
    var bound = false
    private var counter = 0

    init {
        for (day in 1..2) {
            for (i in 0 until 10) addFile("norm", "2024_05_0${day}_08${"%02d".format(i * 3)}00", "MP4")
            for (i in 0 until 2) addFile("photo", "2024_05_0${day}_12${"%02d".format(i * 5)}00", "JPG")
        }
        addFile("emr", "2024_05_02_093000", "MP4")
    }

    private fun addFile(dir: String, time: String, ext: String): CameraFile {
        counter++
        val name = "${time}_${"%02d".format(counter)}.$ext"
        val bytes = if (ext == "JPG") image(counter, 64, 48) else ByteArray(4096 + counter * 512) { (it * counter).toByte() }
        return CameraFile(dir, name, bytes, if (ext == "JPG") 0 else 60).also { files.add(it) }
    }

    /** A small JPEG whose colour tells the files apart. */
    private fun image(seed: Int, width: Int, height: Int): ByteArray {
        val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = picture.createGraphics()
        graphics.color = Color.getHSBColor(seed * 0.13f % 1f, 0.6f, 0.9f)
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(picture, "jpg", it) }.toByteArray()
    }

    private fun vars(vararg pairs: Pair<String, Any>) =
        Reply(200, pairs.joinToString("") { "var ${it.first}=\"${it.second}\";\n" }.toByteArray())

    private fun ok() = vars("Success" to 1)

    private fun fail(code: Int) = vars("SvrFuncResult" to code)

    private val usedMb: Int get() = 1200 + (files.sumOf { it.bytes.size.toLong() } / 1_000_000).toInt()

    @Synchronized
    override fun answer(method: String, path: String, query: List<Pair<String, String>>, body: ByteArray): Reply {
        if (!path.startsWith("/cgi-bin/hisnet/")) return download(path)
        val arg = query.associate { it.first.removePrefix("-") to it.second }
        val hasCard = sdStatus == 1
        return when (path.removePrefix("/cgi-bin/hisnet/").removeSuffix(".cgi")) {
            "getdeviceattr" -> vars("model" to "HiCam D1", "softversion" to "HI_V1.0.3", "workmode" to workMode)
            "getchannel" -> vars("channel" to 1)
            "getcamid" -> vars("camid" to "HC5A3C01")
            "getworkmode" -> vars("workmode" to workMode)
            "setworkmode" -> when (val mode = arg["workmode"]) {
                "NORM_REC", "PHOTO" -> ok().also { workMode = mode; if (mode == "PHOTO") recording = false }
                else -> fail(-5555)
            }
            "getworkstate" -> vars("recording" to if (recording) 1 else 0, "capturing" to 0)
            "getsdstatus" -> if (hasCard) vars("sdstatus" to sdStatus, "sdtotal" to sdTotal, "sdfree" to sdTotal - usedMb)
                else vars("sdstatus" to sdStatus, "sdtotal" to 0, "sdfree" to 0)
            "sdformat" -> if (sdStatus == 0) fail(-2222) else ok().also { files.clear(); sdStatus = 1 }
            "workmodecmd" -> when (arg["cmd"]) {
                "start" -> if (hasCard && workMode == "NORM_REC") ok().also { recording = true } else fail(-2222)
                "stop" -> ok().also { recording = false }
                "trigger" -> if (hasCard) {
                    addFile("photo", SimpleDateFormat("yyyy_MM_dd_HHmmss").format(Date()), "JPG")
                    ok()
                } else fail(-2222)
                else -> fail(-5555)
            }
            "getwifi" -> vars("wifissid" to ssid)
            "setwifi" -> {
                val name = arg["wifissid"]
                val key = arg["wifikey"]
                if (name == null && key == null || name?.isEmpty() == true || key != null && key.length < 8) fail(-5555)
                else ok().also { name?.let { ssid = it }; key?.let { password = it } }
            }
            "deletefile" -> {
                val file = files.firstOrNull { it.path.removePrefix("/") == arg["name"]?.removePrefix("/") }
                if (file == null) fail(-2222) else ok().also { files.remove(file) }
            }
            "getfilecount" -> arg["dir"].let { dir ->
                if (dir !in listOf("norm", "emr", "photo")) fail(-5555) else vars("count" to files.count { it.dir == dir })
            }
            "getfilelist" -> fileList(arg["dir"], arg["start"]?.toIntOrNull() ?: 0, arg["end"]?.toIntOrNull() ?: 0)
            "getcommparam" -> settings[arg["type"]]?.let { vars("value" to it) } ?: fail(-4444)
            "getcommparamitems" -> items[arg["type"]]?.let { vars("items" to it.joinToString(",")) } ?: fail(-4444)
            "setcommparam" -> {
                val type = arg["type"].orEmpty()
                val value = arg["value"].orEmpty()
                when {
                    type !in settings -> fail(-4444)
                    value !in items[type].orEmpty() -> fail(-5555)
                    else -> ok().also { settings[type] = value }
                }
            }
            "reset" -> ok().also {
                settings.clear(); settings.putAll(defaultSettings)
                ssid = "HiCam_5A3C"; password = "12345678"; workMode = "NORM_REC"; recording = true
            }
            "client" -> when (arg["operation"]) {
                "register" -> ok().also { bound = true }
                "unregister" -> ok().also { bound = false }
                else -> fail(-5555)
            }
            else -> fail(-3333)
        }
    }

    /** Newest first, items start..end of the directory, as JSON. */
    private fun fileList(dir: String?, start: Int, end: Int): Reply {
        val list = files.filter { it.dir == dir }.sortedByDescending { it.name }
            .drop(start).take((end - start + 1).coerceAtLeast(0))
        val json = list.joinToString(",", "{\"filelist\":[", "]}") {
            "{\"path\":\"${it.path}\",\"size\":\"${it.bytes.size}\",\"time\":\"${it.seconds}\"}"
        }
        return Reply(200, json.toByteArray(), "application/json")
    }

    /** A file's bytes, or its thumbnail for the same name ending in .THM. */
    private fun download(path: String): Reply {
        files.firstOrNull { it.path == path }?.let {
            return Reply(200, it.bytes, if (it.name.endsWith("JPG")) "image/jpeg" else "video/mp4")
        }
        val index = files.indexOfFirst { it.path.substringBeforeLast(".") + ".THM" == path }
        if (index < 0) return Reply(404, "<html><body>404 Not Found</body></html>".toByteArray(), "text/html")
        return Reply(200, image(files[index].name.hashCode(), 32, 24), "image/jpeg")
    }
}
