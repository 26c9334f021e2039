/*
 * Classifies the active network by its transport, testing Wi-Fi, then cellular, then Ethernet, so
 * a network reporting several transports gets the first match. A missing connectivity service or
 * no capabilities for the active network gives UNKNOWN.
 */
package app.track.header

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** The device's network access: "WIFI", "MOBILE", "ETHERNET", "OTHER", or "UNKNOWN" when offline. */
class NetworkAccess private constructor() {

    fun access(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return UNKNOWN
        val caps = manager.getNetworkCapabilities(manager.activeNetwork) ?: return UNKNOWN
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    companion object {
        private const val UNKNOWN = "UNKNOWN"
        /**
         * Shared instance; the class keeps no state between calls.
         */
        val instance = NetworkAccess()
    }
}
