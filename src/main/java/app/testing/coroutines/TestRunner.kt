/*
 * Runs a test body on a TestContext, then throws an AssertionError if the context recorded any
 * unhandled exception other than a CancellationException. The check runs only after the body
 * returns.
 */
package app.testing.coroutines

import java.util.concurrent.CancellationException

@Deprecated(
    message = "This API has been deprecated to integrate with Structured Concurrency.",
    replaceWith = ReplaceWith(
        expression = "testContext.runBlockingTest(testBody)",
        imports = ["kotlin.coroutines.test"],
    ),
    level = DeprecationLevel.WARNING,
)
fun runTest(
    testContext: TestContext = TestContext(),
    testBody: TestContext.() -> Unit,
) {
    testBody(testContext)
    if (testContext.unhandledExceptions.any { it !is CancellationException }) {
        throw AssertionError("Coroutine encountered unhandled exceptions:\n${testContext.unhandledExceptions}")
    }
}
