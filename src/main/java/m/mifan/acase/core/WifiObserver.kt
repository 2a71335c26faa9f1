package m.mifan.acase.core

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Watches the Wi-Fi for as long as the activity lives and tells the event, on the main thread,
 * when a Wi-Fi network comes up (onConnection(true)) or goes away (onLost(true)).
 */
class WifiObserver(private val activity: Activity, private val event: Event) {

    interface Event {
        fun onLost(lost: Boolean)
        fun onConnection(connect: Boolean)
    }

    private val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Network callbacks arrive off the main thread, hence runOnUiThread.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Fires for each Wi-Fi network that comes up, and at registration for one already up.
            activity.runOnUiThread { event.onConnection(true) }
        }

        override fun onLost(network: Network) {
            // No loss is reported once the activity is finishing.
            activity.runOnUiThread { if (!activity.isFinishing) event.onLost(true) }
        }
    }

    init {
        connectivity.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), callback
        )
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) connectivity.unregisterNetworkCallback(callback)
        })
    }
}
