/*
 * Gathers device and app facts once, into a lazily created singleton built from the app context.
 * Each value is read when the instance is built and then kept, except carrier, which asks the
 * telephony service on every call.
 */
package app.track.header

import android.content.Context
import android.os.Build
import android.os.Process
import android.telephony.TelephonyManager
import app.info.AppInfoManager
import app.info.DefaultBuildInfo
import appinfo.AppEnvironment
import java.util.Locale

/** The device and app facts that go into every event head. */
class DeviceInfo private constructor(context: Context) {
    private val buildInfo = DefaultBuildInfo(context)
    private val stdId = buildInfo.getOrFetchStdId()
    /**
     * Reuses the package info that AppInfoManager already loaded, and loads and caches it only
     * when it is absent.
     */
    private val packageInfo = AppInfoManager.appInfo().run { cached() ?: load() }

    val clientId = buildInfo.getClientId()
    val clientType = "android"
    val ouid = stdId?.ouid.orEmpty()
    val duid = stdId?.vaid.orEmpty()
    val brand: String = Build.BRAND
    val model: String = Build.MODEL
    val platform: String = Build.HARDWARE
    val osVersion: String = Build.VERSION.RELEASE
    val romVersion: String = Build.DISPLAY
    val androidVersion = Build.VERSION.SDK_INT.toString()
    val regionMark: String = Locale.getDefault().country
    val regionCode: String = Locale.getDefault().toLanguageTag()
    /**
     * Divides the uid by 100000 for each user, e.g. uid 1010123 gives user 10.
     */
    val multiUserId = Process.myUid() / PER_USER_RANGE
    val appUuid = buildInfo.getLocalId()
    val appVersion: String = packageInfo.versionName.orEmpty()
    val appVersionCode = packageInfo.longVersionCode
    val appName = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * Returns an empty string when the telephony service is absent or gives no operator name.
     */
    fun carrier(context: Context): String =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName.orEmpty()

    companion object {
        private const val PER_USER_RANGE = 100000
        val instance by lazy { DeviceInfo(AppEnvironment.instance.context) }
    }
}
