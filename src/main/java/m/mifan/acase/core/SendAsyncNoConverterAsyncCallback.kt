package m.mifan.acase.core

import f.b.x
import h.e0
import h.e_2
import h.f_2

import java.io.IOException

class SendAsyncNoConverterAsyncCallback(val deferred: x<e0>) : f_2 {
    override fun onFailure(call: e_2, e: IOException) {
        deferred.h(e)
    }

    override fun onResponse(call: e_2, response: e0) {
        if (response.s()) {
            // The response itself completes the deferred, so its body is left unread here for
            // whoever awaits it.
            deferred.K0(response)
        } else {
            deferred.h(Exception("HTTP ${response.e()} ${response.t()}"))
        }
    }
}
