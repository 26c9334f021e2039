/*
 * Exposes NetworkAccess's classification through a shared Helper, returning the same strings.
 */
package network

import android.content.Context
import app.track.header.NetworkAccess

object NetworkUtils {
    val helper = Helper()

    class Helper {
        fun getNetworkType(context: Context): String = NetworkAccess.instance.access(context)
    }
}
