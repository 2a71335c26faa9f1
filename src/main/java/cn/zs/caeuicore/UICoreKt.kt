/*
 * Kotlin extension helpers for UI code: lifecycle observers that run a block on events, shortcuts
 * for launching an activity by class, and a dialog that offers to open the system Wi-Fi settings.
 * Each lifecycle helper registers an anonymous observer that later removes itself, so callers need
 * no cleanup.
 */
@file:JvmName("UICoreKt")

package cn.zs.caeuicore

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Calls block for the given event, or for every event when observeEvent is null;
// the observer removes itself on ON_DESTROY.
public inline fun LifecycleOwner.onLifecycleEvent(
    observeEvent: Lifecycle.Event?,
    crossinline block: (state: Lifecycle.Event) -> Unit
) {
    lifecycle.addObserver(object : androidx.lifecycle.LifecycleEventObserver {
        override fun onStateChanged(
            source: androidx.lifecycle.LifecycleOwner,
            event: Lifecycle.Event
        ) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                // Removal happens before the block runs, so the block still receives ON_DESTROY
                // when it matches.
                source.lifecycle.removeObserver(this)
            }
            if (observeEvent == null || event == observeEvent) {
                block(event)
            }
        }
    })
}

/**
 * Runs block on the first event delivered, then unregisters. A lifecycle already past INITIALIZED
 * replays catch-up events on registration, so block runs immediately.
 */
public inline fun Lifecycle.runOnceOnStateChange(crossinline block: () -> Unit) {
    this.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            block()
            removeObserver(this)
        }
    })
}

public fun Context.startActivity(cls: Class<*>) {
    startActivity(Intent(this, cls))
}

public inline fun Context.startActivityWith(cls: Class<*>, block: (Intent) -> Unit) {
    // The block can add extras or flags to the Intent before it is launched.
    startActivity(Intent(this, cls).apply(block))
}

public fun showWifiSettingsDialog(context: Context) {
    AlertDialog.Builder(context)
        .setMessage(R.string.case_ui_core_check_wifi)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
