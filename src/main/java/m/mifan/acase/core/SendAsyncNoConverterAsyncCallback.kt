/*
 * Hands a successful OkHttp response, still open, to a deferred; failures complete it
 * exceptionally with the IOException or an HTTP status exception.
 */
package m.mifan.acase.core

import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import java.io.IOException

class SendAsyncNoConverterAsyncCallback(val deferred: CompletableDeferred<Response>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        deferred.completeExceptionally(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            deferred.complete(response)
        } else {
            // The response is closed here because no caller receives it on failure.
            response.close()
            deferred.completeExceptionally(Exception("HTTP ${response.code} ${response.message}"))
        }
    }
}
