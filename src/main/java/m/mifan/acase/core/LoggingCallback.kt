/*
 * Prints each OkHttp call outcome to standard output: the IOException, the body text, or the
 * unsuccessful status message.
 */
package m.mifan.acase.core

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

import java.io.IOException

class LoggingCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        println(e.toString())
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            // A null body prints as null.
            println(response.body?.string())
        } else {
            println(Throwable(response.message))
            response.close()
        }
    }
}
