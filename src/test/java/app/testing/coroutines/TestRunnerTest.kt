/*
 * Checks this package's runTest: an exception thrown in a launched child comes back as an
 * AssertionError carrying its message, and a CancellationException given to the context's handler
 * is recorded in TestContext.unhandledExceptions while the test still passes.
 */
package app.testing.coroutines

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

@Suppress("DEPRECATION")
class TestRunnerTest {

    @Test
    fun aCoroutineThatFailsFailsTheTest() {
        val error = assertThrows(AssertionError::class.java) {
            runTest { launch { throw IllegalStateException("camera gone") } }
        }
        assertEquals(true, error.message!!.contains("camera gone"))
    }

    @Test
    fun cancellationIsANormalEnd() {
        val context = TestContext()
        runTest(context) {
            coroutineContext[CoroutineExceptionHandler]!!.handleException(coroutineContext, CancellationException("left the screen"))
        }
        // One entry: the handler recorded the cancellation, yet runTest returned normally.
        assertEquals(1, context.unhandledExceptions.size)
    }
}
