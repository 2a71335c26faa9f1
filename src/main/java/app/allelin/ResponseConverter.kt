/*
 * Converts a raw HTTP body of `var name="value";` statements into a ProtocolResult. onConvert
 * passes the text to parseResponse, which splits it on ';' and uses extractValue to pull out names
 * and values. toResult then picks the result code from the collected map.
 */
package app.allelin

import app.allelin.HisiProtocol.ProtocolResult
import m.mifan.acase.core.HttpProtocol

class ResponseConverter: HttpProtocol.Converter<ProtocolResult> {
    private fun parseResponse(content: String): ProtocolResult {
        // An empty body or an HTML page gives a default ProtocolResult without parsing.
        if (content.isEmpty() || content.contains("</html>")) {
            return ProtocolResult()
        }
        val infoMap = mutableMapOf<String, String>()
        // For the segment `var a="1"` the name is "a" and the value is "1". A repeated name keeps
        // its last value.
        content.split(";").forEach {
            val valueName: String = extractValue(it, "var ", "=").trim()
            val value: String = extractValue(it, "\"", "\"").trim()
            infoMap[valueName] = value
        }
        return toResult(infoMap)
    }

    /**
     * If neither marker is found, this returns the whole text. With only the end marker it returns
     * the text before it. With only the start marker it returns the text from that marker on. With
     * both it returns the text between them.
     */
    private fun extractValue(content: String, start: String, end: String): String {
        var startIndex = content.indexOf(start)
        var endIndex = if (startIndex == -1) {
            content.indexOf(end)
        } else {
            content.indexOf(end, startIndex + start.length)
        }

        var result = ""
        if (startIndex == -1 && endIndex >= 0) {
            result = content.substring(0, endIndex)
        } else if (startIndex >= 0 && endIndex == -1) {
            result = content.substring(startIndex)
        } else if (startIndex == -1 && endIndex == -1) {
            result = content
        } else if (startIndex >= 0 && endIndex >= 0) {
            startIndex += start.length
            result = content.substring(startIndex, endIndex)
        }

        return result
    }

    private fun toResult(map: Map<String, String>): ProtocolResult {
        // The error key wins over the success key, and any other non-empty map also counts as
        // success, with the map kept in more.
        return when {
            map.isEmpty() -> ProtocolResult(CODE_ERROR)
            map.containsKey(RESPONSE_KEY_ERROR) -> ProtocolResult(CODE_ERROR).copy(
                message = map[RESPONSE_KEY_ERROR],
            )
            map.containsKey(RESPONSE_KEY_SUCCESS) -> ProtocolResult(CODE_SUCCESS).copy(
                more = map,
            )
            map.isNotEmpty() -> ProtocolResult(CODE_SUCCESS).copy(
                more = map,
            )
            else -> ProtocolResult(CODE_ERROR)
        }
    }

    override fun onConvert(content: String?): ProtocolResult {
        return if (content == null) {
            ProtocolResult()
        } else {
            parseResponse(content)
        }
    }
}
