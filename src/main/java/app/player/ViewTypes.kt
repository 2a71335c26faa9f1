/*
 * Gives short aliases to the AndroidX activity and fragment base classes.
 */
package app.player

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

typealias TActivity = FragmentActivity

typealias TFragment = Fragment

typealias TAppCompatActivity = AppCompatActivity
