package m.mifan.acase.core

import h.e0
import h.e_2
import h.f_2

import java.io.IOException

class LoggingCallback : f_2 {
    override fun onFailure(call: e_2, e: IOException) {
        println(e.toString())
    }

    /**
     * Failures and non-success responses are only printed, never passed on, so nothing reaches the
     * caller.
     */
    override fun onResponse(call: e_2, response: e0) {
        if (response.s()) {
            println(response.a()?.string())
        } else {
            println(Throwable(response.t()))
        }
    }
}
