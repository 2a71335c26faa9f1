package app.testing.coroutines

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * The scope a [runTest] body starts its coroutines in: they run at once on the caller's thread
 * until they first suspend, and an exception that none of them handles is kept in
 * [unhandledExceptions] instead of reaching the thread's handler, so runTest can fail the test.
 */
class TestContext : CoroutineScope {

    /**
     * Copy-on-write lets the handler add from any thread while the test reads the list.
     */
    private val exceptions = CopyOnWriteArrayList<Throwable>()

    override val coroutineContext: CoroutineContext =
        Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> exceptions.add(e) }

    /**
     * Returns the live list, not a snapshot.
     */
    val unhandledExceptions: List<Throwable> get() = exceptions
}
