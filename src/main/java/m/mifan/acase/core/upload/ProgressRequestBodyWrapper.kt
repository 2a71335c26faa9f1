package m.mifan.acase.core.upload

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.Buffer
import okio.ForwardingSink
import okio.buffer

/**
 * Sends the wrapped body and tells the callback how many of its bytes have been written so far.
 */
class ProgressRequestBodyWrapper(private val body: RequestBody, private val callback: Callback) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // Read once, so every report carries the same total.
        val length = contentLength()
        var written = 0L
        // Counts bytes as they pass to the real sink, after okio's buffering.
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                callback.onWriteProgress(written, length)
            }
        }.buffer()
        body.writeTo(counting)
        // Pushes the last buffered bytes through, so they are written and reported.
        counting.flush()
    }
}
