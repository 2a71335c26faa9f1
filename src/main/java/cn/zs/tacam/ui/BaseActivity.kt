package cn.zs.tacam.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens. Once onCreate has run (and the content view is set), onSetup and then
 * onReady are called; both do nothing unless a screen overrides them.
 */
open class BaseActivity : AppCompatActivity() {

    /** Whether the screen holds the side drawer; only the home screen does. */
    open fun shouldShowDrawer(): Boolean {
        return false
    }

    open fun onSetup() {
    }

    open fun onReady() {
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // onPostCreate follows onCreate, onStart and any state restore, so both hooks see the full
        // screen.
        onSetup()
        onReady()
    }
}
