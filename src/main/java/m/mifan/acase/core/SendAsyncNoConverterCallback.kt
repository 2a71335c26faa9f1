package m.mifan.acase.core

import f.b.x
import h.e0
import h.e_2
import h.f_2

import java.io.IOException

/**
 * The failure paths match SendAsyncCallback and only the success branch differs, so the converter
 * must accept an empty string.
 */
class SendAsyncNoConverterCallback(val deferred: x<Any?>,
                                   val converter: HttpProtocol.Converter) : f_2 {
    override fun onFailure(call: e_2, e: IOException) {
        deferred.h(e)
    }

    override fun onResponse(call: e_2, response: e0) {
        if (response.s()) {
            // the body is ignored; the converter always gets an empty string
            deferred.K0(converter.onConvert(""))
        } else {
            deferred.h(Exception("HTTP ${response.e()} ${response.t()}"))
        }
    }
}
