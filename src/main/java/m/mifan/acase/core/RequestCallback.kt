package m.mifan.acase.core

import h.e0
import h.e_2
import h.f_2

import java.io.IOException

/**
 * The callback gets null only on success and a Throwable otherwise, so callers need only test for
 * null.
 */
class RequestCallback(val callback: (throwable: Throwable?) -> Unit) : f_2 {
    override fun onFailure(call: e_2, e: IOException) {
        callback(e)
    }

    override fun onResponse(call: e_2, response: e0) {
        if (response.s()) {
            callback(null)
        } else {
            callback(Throwable(response.t()))
        }
    }
}
