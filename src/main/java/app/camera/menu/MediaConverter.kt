package app.camera.menu

import java.text.SimpleDateFormat
import java.util.Locale
import m.mifan.acase.core.HttpProtocol
import m.mifan.acase.core.MEDIA_TYPE_EMERGENCY
import m.mifan.acase.core.MEDIA_TYPE_PHOTO
import m.mifan.acase.core.MEDIA_TYPE_VIDEO
import m.mifan.acase.core.Media
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Reads the camera's `dir`/`reardir` listing, an XML document whose root is the listed directory
 * (<DCIM>, <Photo> or <Event>) with one <file> each (name, format, size, time). Names are paths on
 * the card; baseUrl turns them into download and thumbnail URLs. Anything else gives an empty list.
 */
class MediaConverter(private val baseUrl: String) : HttpProtocol.Converter<List<Media>> {
    override fun onConvert(content: String?): List<Media> {
        // An HTML answer instead of XML is treated like an empty one.
        if (content.isNullOrEmpty() || content.contains("</html>", true)) {
            return emptyList()
        }
        val doc = Jsoup.parse(content, "", Parser.xmlParser())
        // One <Event> anywhere marks every file as emergency, whatever its format.
        val emergency = doc.selectFirst("Event") != null
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        return doc.select("file").mapNotNull { file ->
            val name = file.selectFirst("name")?.text() ?: return@mapNotNull null
            // Without <format> the extension is used: "/DCIM/a.JPG" gives "JPG", lowercased below.
            val format = file.selectFirst("format")?.text() ?: name.substringAfterLast(".")
            Media().apply {
                path = baseUrl + name
                source = path
                // A name "/DCIM/a.jpg" gives "<baseUrl>/thumb/DCIM/a.jpg".
                thumbUrl = "$baseUrl/thumb$name"
                fileName = name.substringAfterLast("/")
                type = when {
                    emergency -> MEDIA_TYPE_EMERGENCY
                    format.lowercase() in PHOTO_FORMATS -> MEDIA_TYPE_PHOTO
                    else -> MEDIA_TYPE_VIDEO
                }
                // A missing or non-numeric size becomes 0.
                size = file.selectFirst("size")?.text()?.trim()?.toLongOrNull() ?: 0L
                // A missing or unparsable time becomes 0 instead of failing the whole list.
                date = runCatching { timeFormat.parse(file.selectFirst("time")!!.text())!!.time }.getOrDefault(0L)
            }
        }
    }

    private companion object {
        val PHOTO_FORMATS = setOf("jpg", "jpeg", "png")
    }
}
