/*
 * Wraps a raw HTTP response body in a protocol result with code 0, using an empty string when the
 * body is null or empty.
 */
package app.camera.menu

import m.mifan.acase.core.HttpProtocol

class ContentConverter : HttpProtocol.Converter<CameraProtocol.ProtocolResult> {
    override fun onConvert(content: String?): CameraProtocol.ProtocolResult {
        return if (content.isNullOrEmpty()) {
            CameraProtocol.ProtocolResult(0, retData = "")
        } else {
            CameraProtocol.ProtocolResult(0, retData = content)
        }
    }
}
