package media.ffmpeg

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * Runs an ffmpeg-style command on a background thread with the platform's extractor and muxer:
 * "-i src ..." only reads the source's tracks (a probe); "-i src -vcodec copy -acodec copy target"
 * copies every track unchanged into an MP4 target. The result hears whether it worked.
 */
class DownloadTask {
    private var result: DownloadResult? = null

    fun setResult(result: DownloadResult) {
        this.result = result
    }

    fun execute(args: Array<String>) {
        thread {
            val ok = try {
                run(args)
            } catch (e: Exception) {
                Log.d("DownloadTask", "failed: $e")
                false
            }
            result?.onFinished(ok)
        }
    }

    private fun run(args: Array<String>): Boolean {
        val source = args.getOrNull(args.indexOf("-i") + 1) ?: return false
        val target = args.last().takeIf { args.size > 2 && !it.startsWith("-") && it != source }
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source)
            if (target == null) return extractor.trackCount > 0
            val muxer = MediaMuxer(target, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val tracks = (0 until extractor.trackCount).associateWith { muxer.addTrack(extractor.getTrackFormat(it)) }
            tracks.keys.forEach { extractor.selectTrack(it) }
            muxer.start()
            val buffer = ByteBuffer.allocate(1 shl 20)
            val info = MediaCodec.BufferInfo()
            while (true) {
                info.size = extractor.readSampleData(buffer, 0)
                if (info.size < 0) break
                info.offset = 0
                info.presentationTimeUs = extractor.sampleTime
                info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
                extractor.advance()
            }
            muxer.stop()
            muxer.release()
            return true
        } finally {
            extractor.release()
        }
    }
}
