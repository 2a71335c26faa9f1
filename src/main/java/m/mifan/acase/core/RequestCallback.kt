package m.mifan.acase.core

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import java.io.IOException

/**
 * The callback gets null only on success and a Throwable otherwise, so callers need only test for
 * null.
 */
class RequestCallback(val callback: (throwable: Throwable?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        callback(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status is read, so the response is released at once.
        response.close()
        if (response.isSuccessful) {
            callback(null)
        } else {
            callback(Throwable(response.message))
        }
    }
}
