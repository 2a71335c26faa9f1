/*
 * Parses a plain-text response into a protocol result whose code comes from the first or second
 * line and whose later lines supply key=value pairs. A null or empty body, or one containing a
 * closing html tag, yields code -1 with no data.
 */
package app.camera.menu

import m.mifan.acase.core.HttpProtocol

class KeyValueConverter : HttpProtocol.Converter<CameraProtocol.ProtocolResult> {
    override fun onConvert(content: String?): CameraProtocol.ProtocolResult {
        if (content.isNullOrEmpty() || content.contains("</html>")) {
            return CameraProtocol.ProtocolResult(-1)
        }
        val lines = content.split("\n")
        var result: Int = -1
        // The result code is on the first line, or on the second if the first is not a number
        if (lines.isNotEmpty()) {
            // For "x\n0\na=1", the first line fails to parse, so the code 0 is taken from the
            // second line.
            result = lines.first().toIntOrNull() ?: lines.getOrNull(1)?.toIntOrNull() ?: -1
        }
        println("====lines.size ${lines.size}")
        // With fewer than three lines there can be no pairs, and the body is not attached.
        if (lines.size < 3) {
            return CameraProtocol.ProtocolResult(result)
        }
        val kvMap = mutableMapOf<String, String>()
        for (i in 2 until lines.size) {
            if (lines[i].contains("=")) {
                val kv = lines[i].split("=")
                // A line such as "a=1=2" splits into three parts and is skipped, and for a
                // repeated key only the first value is kept.
                if (kv.size == 2 && !kvMap.containsKey(kv.first().trim())) {
                    kvMap[kv.first().trim()] = kv.last().trim()
                }
            }
        }

        return CameraProtocol.ProtocolResult(result, retData = content, retDataMap = kvMap)
    }
}
