/*
 * Fetches one URL with a blocking OkHttp call into a ".part" file beside the target. It copies the
 * body in 64 KiB chunks, reports progress after each chunk, and then puts the finished file in
 * place by renaming it. Downloader calls download on its worker thread and treats
 * CancelledException as a cancel rather than an error.
 */
package m.mifan.acase.core.downloader

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Saves files from the camera's HTTP server into saveDirectory. A file is written under a
 * temporary name and renamed once complete, so a broken download leaves nothing behind.
 */
class HttpDownloader(private val saveDirectory: File) : Downloader.Delegate {

    override fun download(path: String, name: String, isCancelled: () -> Boolean, progress: (Long, Long) -> Unit): File {
        saveDirectory.mkdirs()
        val target = File(saveDirectory, name)
        val part = File(saveDirectory, "$name.part")
        try {
            client.newCall(Request.Builder().url(path).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} ${response.message}")
                val body = response.body ?: throw IOException("no body")
                // contentLength is -1 when the server sends no length; Downloader then reports
                // progress 0 for every chunk.
                val size = body.contentLength()
                var received = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Checked before every read, so a cancel takes effect within one
                            // chunk, and the finally block removes the partial file.
                            if (isCancelled()) throw Downloader.CancelledException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            received += read
                            progress(received, size)
                        }
                    }
                }
            }
            // Deleting first lets renameTo replace an earlier file of the same name.
            target.delete()
            if (!part.renameTo(target)) throw IOException("cannot write $target")
            return target
        } finally {
            // Also runs after a successful rename, when the part file is already gone.
            part.delete()
        }
    }

    private companion object {
        val client = OkHttpClient()
    }
}
