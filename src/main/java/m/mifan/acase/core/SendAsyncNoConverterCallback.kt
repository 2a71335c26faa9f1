package m.mifan.acase.core

import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import java.io.IOException

/**
 * The failure paths match SendAsyncCallback and only the success branch differs, so the converter
 * must accept an empty string.
 */
class SendAsyncNoConverterCallback(val deferred: CompletableDeferred<Any?>,
                                   val converter: HttpProtocol.Converter<*>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        deferred.completeExceptionally(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is not read, so the response is released at once.
        response.close()
        if (response.isSuccessful) {
            // the body is ignored; the converter always gets an empty string
            deferred.complete(converter.onConvert(""))
        } else {
            deferred.completeExceptionally(Exception("HTTP ${response.code} ${response.message}"))
        }
    }
}
