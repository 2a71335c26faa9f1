package m.mifan.acase.core

import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import java.io.IOException

class SendAsyncCallback(val deferred: CompletableDeferred<Any?>,
                        val converter: HttpProtocol.Converter<*>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        deferred.completeExceptionally(e)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // A null from response.body reaches the converter as null, not as an empty string.
            deferred.complete(converter.onConvert(response.body?.string()))
        } else {
            // The failure message is "HTTP " followed by response.code and then response.message.
            deferred.completeExceptionally(Exception("HTTP ${response.code} ${response.message}"))
        }
    }
}
