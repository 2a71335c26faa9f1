// Replacement for RxPermissions (com.github.tbruyelle:rxpermissions, not served by any registry): only the
// members this app calls. A headless fragment asks through the platform permission request and emits one
// Permission per name from its result.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.ObservableEmitter

/**
 * Unlike the library's Permission, this class defines no equals or hashCode, so equal fields don't
 * make two instances equal.
 */
class Permission(
    @JvmField val name: String,
    @JvmField val granted: Boolean,
    @JvmField val shouldShowRequestPermissionRationale: Boolean = false
)

class RxPermissions(private val activity: FragmentActivity) {

    /** Emits a Permission for each name once the user has answered (at once for those already granted). */
    fun requestEach(vararg permissions: String): Observable<Permission> {
        val granted = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
        }
        val asked = permissions.filter { it !in granted }
        // Unlike the library, which emits in the order the names were given, this emits every
        // already-granted name before the asked ones.
        val known = Observable.fromIterable(granted.map { Permission(it, true) })
        if (asked.isEmpty()) return known
        return known.concatWith(Observable.create { fragment().request(asked.toTypedArray(), it) })
    }

    private fun fragment(): PermissionsFragment {
        val manager = activity.supportFragmentManager
        (manager.findFragmentByTag(TAG) as? PermissionsFragment)?.let { return it }
        return PermissionsFragment().also {
            manager.beginTransaction().add(it, TAG).commitNow()
        }
    }

    class PermissionsFragment : Fragment() {
        private val pending = HashMap<String, ObservableEmitter<Permission>>()

        fun request(permissions: Array<String>, emitter: ObservableEmitter<Permission>) {
            permissions.forEach { pending[it] = emitter }
            @Suppress("DEPRECATION")
            requestPermissions(permissions, REQUEST_CODE)
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            val done = HashSet<ObservableEmitter<Permission>>()
            permissions.forEachIndexed { i, name ->
                val emitter = pending.remove(name) ?: return@forEachIndexed
                val granted = grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED
                @Suppress("DEPRECATION")
                emitter.onNext(Permission(name, granted, !granted && shouldShowRequestPermissionRationale(name)))
                done.add(emitter)
            }
            done.forEach { if (it !in pending.values) it.onComplete() }
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
