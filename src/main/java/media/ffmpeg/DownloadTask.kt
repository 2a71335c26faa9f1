package media.ffmpeg

import android.media.MediaExtractor
import android.util.Log
import kotlin.concurrent.thread

/**
 * Runs an ffmpeg-style probe command ("-i src ...") on a background thread with the platform's
 * extractor: it works when the source has tracks. The result hears whether it worked.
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
            // Runs on the worker thread, and also when run threw; ok is false then.
            result?.onFinished(ok)
        }
    }

    private fun run(args: Array<String>): Boolean {
        // The source is the argument after "-i". Without "-i", indexOf gives -1, so index 0 is
        // read; with "-i" last, getOrNull gives null and the run fails.
        val source = args.getOrNull(args.indexOf("-i") + 1) ?: return false
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(source)
            return extractor.trackCount > 0
        } finally {
            // Released whether setDataSource succeeded or threw.
            extractor.release()
        }
    }
}
