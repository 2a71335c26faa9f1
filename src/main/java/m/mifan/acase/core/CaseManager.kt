package m.mifan.acase.core

import app.allelin.API_HOST_IP_HISI
import app.allelin.HisiCase
import app.camera.menu.API_HOST_IP_MS
import app.camera.menu.MsCase

/**
 * Holds the case of the camera the phone is connected to. Until a camera is chosen it holds an
 * MStar case that has not connected, so its version is empty.
 */
object CaseManager {
    private var activeCase: Case? = null

    /**
     * Created on the first call, so this never returns null.
     */
    fun getActiveCase(): Case = activeCase ?: MsCase().also { activeCase = it }

    /**
     * The camera family answers at a fixed gateway address on its own Wi-Fi.
     */
    fun getChip(address: String): Chip = when (address) {
        API_HOST_IP_HISI -> Chip.Hisi
        API_HOST_IP_MS -> Chip.MStart
        else -> Chip.None
    }

    /**
     * Chip.None leaves the current case in place. Otherwise the old case is released before the
     * new one takes over.
     */
    fun setCaseInstance(chip: Chip) {
        val case = when (chip) {
            Chip.Hisi -> HisiCase()
            Chip.MStart -> MsCase()
            Chip.None -> return
        }
        activeCase?.release()
        activeCase = case
    }
}
