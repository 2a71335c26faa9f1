package testing

import android.content.Context
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until done() holds, or fails after timeoutMs. */
fun idleMainUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        // Each step advances the main looper's clock by 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
    // done() is checked once more, so a condition met right at the deadline still passes.
    assertTrue("timed out", done())
}

/** Puts the phone on a Wi-Fi whose gateway is the given address, as a camera's Wi-Fi is. */
fun joinWifi(gateway: String, context: Context = RuntimeEnvironment.getApplication()) {
    val parts = gateway.split(".").map { it.toInt() }
    val address = parts[0] or (parts[1] shl 8) or (parts[2] shl 16) or (parts[3] shl 24)
    val wifi = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    wifi.isWifiEnabled = true
    shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { serverAddress = address; this.gateway = address })
}
