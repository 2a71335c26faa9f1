package m.mifan.acase.core.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * A queue of downloads, one file at a time on a worker thread; the delegate fetches each file.
 */
class Downloader {

    /** Fetches one file. isCancelled is polled while it runs; progress gets (received, size). */
    interface Delegate {
        fun download(path: String, name: String, isCancelled: () -> Boolean, progress: (Long, Long) -> Unit): File
    }

    class CancelledException : Exception("cancelled")

    private val mainHandler = Handler(Looper.getMainLooper())
    private val events = CopyOnWriteArrayList<Event>()
    /**
     * A single thread runs the queue, so files finish in the order they were added.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var delegate: Delegate? = null
    private val pending = AtomicInteger(0)
    private var added = 0

    // remove() moves to a new generation; work of an older one ends as cancelled
    @Volatile
    private var generation = 0

    /** Files added and not finished yet. */
    val count: Int get() = pending.get()

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun addEvent(event: Event) {
        events.addIfAbsent(event)
    }

    fun removeEvent(event: Event) {
        events.remove(event)
    }

    /** Queues the file at path (a URL) to be saved under name. */
    fun add(path: String, name: String) {
        // Numbering restarts when nothing is pending. Adding A and B, then C after both finish,
        // gives 0, 1 and 0.
        if (pending.get() == 0) added = 0
        val index = added++
        val work = generation
        pending.incrementAndGet()
        executor.execute { run(path, name, index, work) }
    }

    /** Cancels the queued files and the one running. */
    fun remove() {
        // Queued work still runs but sees the newer generation and reports cancelled without
        // downloading. The running file stops at the delegate's next poll.
        generation++
    }

    fun release() {
        remove()
        events.clear()
        executor.shutdownNow()
        // A fresh executor lets add() work again after shutdownNow.
        executor = Executors.newSingleThreadExecutor()
    }

    private fun run(path: String, name: String, index: Int, work: Int) {
        // Read on every call, so remove() also stops a download that is already running.
        val cancelled = { work != generation }
        var localPath = ""
        var error: Exception? = null
        if (!cancelled()) {
            post { it.onDownloadBegin(path, index) }
            var lastProgress = -1
            try {
                val target = delegate ?: throw IllegalStateException("no delegate")
                localPath = target.download(path, name, cancelled) { received, size ->
                    val progress = if (size > 0) (received * 100 / size).toInt() else 0
                    // Only changes of the whole percentage are posted, at most 101 per file.
                    if (progress != lastProgress) {
                        lastProgress = progress
                        post { it.onDownloading(path, index, received, size, progress) }
                    }
                }.absolutePath
            } catch (e: CancelledException) {
            } catch (e: Exception) {
                error = e
            }
        }
        // No error and no file means cancelled, whether the file was skipped or stopped midway.
        val isCancel = error == null && localPath.isEmpty()
        // Decremented before posting, so workCount excludes this file.
        val workCount = pending.decrementAndGet()
        post { it.onDownloadComplete(path, localPath, index, isCancel, error, workCount) }
    }

    private fun post(block: (Event) -> Unit) {
        // Listeners are read when the post runs, so one removed in between is not told.
        mainHandler.post { events.forEach(block) }
    }
}
