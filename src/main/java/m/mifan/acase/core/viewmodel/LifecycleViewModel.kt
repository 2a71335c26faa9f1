package m.mifan.acase.core.viewmodel

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * T must declare a public constructor taking exactly one LifecycleOwner, or getConstructor throws.
 */
inline fun <reified T : LifecycleViewModel> LifecycleOwner.getViewModel(): T{
    return T::class.java.
    getConstructor(LifecycleOwner::class.java).
    newInstance(this)
}

/**
 * T needs a (LifecycleOwner, Context) constructor; the activity is passed as both.
 */
inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(): T{
    return T::class.java.
    getConstructor(LifecycleOwner::class.java, Context::class.java).
    newInstance(this, this)
}

/**
 * requireContext throws if the fragment is not attached yet.
 */
inline fun <reified T : LifecycleViewModel> Fragment.getViewModel(): T{
    return T::class.java.
    getConstructor(LifecycleOwner::class.java, Context::class.java).
    newInstance(this, this.requireContext())
}

/**
 * A view model that lives as long as its owner: onDestroy runs when the owner is destroyed.
 */
open class LifecycleViewModel(lifecycleOwner: LifecycleOwner) {

    init {
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) onDestroy()
        })
    }

    protected open fun onDestroy() {
    }
}
