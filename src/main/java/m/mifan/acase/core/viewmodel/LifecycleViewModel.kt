package m.mifan.acase.core.viewmodel

import a.q.p

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * T must declare a public constructor taking exactly one p, or getConstructor throws.
 */
inline fun <reified T : LifecycleViewModel> p.getViewModel(): T{
    return T::class.java.
    getConstructor(p::class.java).
    newInstance(this)
}

/**
 * T needs a (p, Context) constructor; the activity is passed as both.
 */
inline fun <reified T : LifecycleViewModel> FragmentActivity.getViewModel(): T{
    return T::class.java.
    getConstructor(p::class.java, Context::class.java).
    newInstance(this, this)
}

/**
 * requireContext throws if the fragment is not attached yet.
 */
inline fun <reified T : LifecycleViewModel> Fragment.getViewModel(): T{
    return T::class.java.
    getConstructor(p::class.java, Context::class.java).
    newInstance(this, this.requireContext())
}
