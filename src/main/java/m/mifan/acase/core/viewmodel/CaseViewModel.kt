/*
 * Lets subclasses read CaseManager's active case, find the chip that owns the current Wi-Fi route
 * address, and make a chip's case active.
 */
package m.mifan.acase.core.viewmodel

import androidx.lifecycle.LifecycleOwner

import android.content.Context

import m.mifan.acase.core.Case
import m.mifan.acase.core.CaseManager
import m.mifan.acase.core.Chip
import m.mifan.acase.core.getWifiRouteAddress

open class CaseViewModel(
    lifecycleOwner: LifecycleOwner,
    context: Context
) : ScopeViewModel(lifecycleOwner,context) {

    /**
     * Read from CaseManager on every access, not cached.
     */
    protected inline val case: Case get() = CaseManager.getActiveCase()

    protected inline fun isConnectionTargetWifi(): Chip{
        // With no route address, this returns Chip.None without asking CaseManager.
        val addr = getWifiRouteAddress(context) ?: return Chip.None
        return CaseManager.getChip(addr)
    }

    protected inline fun setActiveCase(chip: Chip){
        CaseManager.setCaseInstance(chip)
    }

    interface Event{
        fun onShowLoading(work: Boolean)
        fun onShowMessage(msg: Int)
    }

}
