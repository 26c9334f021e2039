/*
 * Keeps one shared Holder. load fetches the app's own package info and stores it in a volatile
 * field, so cached() sees it from other threads.
 */
package app.info

import android.content.pm.PackageInfo
import appinfo.AppEnvironment

/** The app's package info, loaded once for the event heads. */
object AppInfoManager {
    private val appInfo = Holder()

    fun appInfo() = appInfo

    class Holder {
        @Volatile
        private var info: PackageInfo? = null

        fun cached() = info

        fun load(): PackageInfo {
            val context = AppEnvironment.instance.context
            return context.packageManager.getPackageInfo(context.packageName, 0).also { info = it }
        }
    }
}
