/*
 * Computes the MD5 digest string of the given file through the core md5 extension.
 */
package app.camera.menu

import java.io.File
import m.mifan.acase.core.fw.md5

class FirmwareMd5Task(private val file:File) {

    fun execute(): String {
        return file.md5()
    }
}
