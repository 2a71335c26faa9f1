package m.mifan.acase.core

import f.b.x
import h.e0
import h.e_2
import h.f_2

import java.io.IOException

class SendAsyncCallback(val deferred: x<Any?>,
                        val converter: HttpProtocol.Converter) : f_2 {
    override fun onFailure(call: e_2, e: IOException) {
        deferred.h(e)
    }

    override fun onResponse(call: e_2, response: e0) {
        if (response.s()) {
            // A null from response.a() reaches the converter as null, not as an empty string.
            deferred.K0(converter.onConvert(response.a()?.string()))
        } else {
            // The failure message is "HTTP " followed by response.e() and then response.t().
            deferred.h(Exception("HTTP ${response.e()} ${response.t()}"))
        }
    }
}
