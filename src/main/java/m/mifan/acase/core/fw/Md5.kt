/*
 * Streams the file through an MD5 MessageDigest in 8 KiB reads instead of loading it whole.
 */
package m.mifan.acase.core.fw

import java.io.File
import java.security.MessageDigest

/**
 * The file's MD5 digest as 32 lowercase hex digits.
 */
fun File.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    inputStream().use { input ->
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // "%02x" keeps leading zeros, so every byte gives two digits.
    return digest.digest().joinToString("") { "%02x".format(it) }
}
