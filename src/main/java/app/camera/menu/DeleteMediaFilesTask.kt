/*
 * Removes each named file synchronously through the protocol for msCase and maps every name to
 * whether its removal succeeded.
 */
package app.camera.menu

class DeleteMediaFilesTask(private val files: List<String>, private val msCase: MsCase) {

    fun execute(): Map<String, Boolean> {
        return files.associateWith {
            MsCase.protocolOf(msCase).removeFileSync(it).isSuccess()
        }
    }

}
