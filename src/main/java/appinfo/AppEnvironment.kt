/*
 * Holds the shared application context and region set by init; reading context or sdkPackageName
 * before init throws, because context is lateinit.
 */
package appinfo

import android.content.Context

/** The app the SDK runs in, and its region. */
class AppEnvironment private constructor() {
    lateinit var context: Context
        private set
    var region = ""
        private set
    val sdkPackageName: String get() = context.packageName

    fun init(context: Context, region: String) {
        this.context = context.applicationContext ?: context
        this.region = region
    }

    companion object {
        val instance = AppEnvironment()
    }
}
