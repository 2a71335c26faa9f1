package m.mifan.acase.core.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * A view model with a coroutine scope on the main thread that ends when its owner is destroyed.
 */
open class ScopeViewModel(lifecycleOwner: LifecycleOwner, val context: Context) :
    LifecycleViewModel(lifecycleOwner) {

    /**
     * With SupervisorJob, a failed child does not cancel its siblings.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onDestroy() {
        // Cancels every coroutine started in scope; the scope cannot start new ones afterwards.
        scope.cancel()
    }
}
