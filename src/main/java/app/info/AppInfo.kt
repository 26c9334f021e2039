package app.info

import android.app.Application
import appinfo.AppEnvironment

/** The app's state as far as uploads are concerned. */
object AppInfo {
    /** Whether the user allows the app to send data: nothing in this app asks, so it is allowed. */
    fun isCtaOpen() = true

    /** Uploads run in the app's main process only. */
    fun isUploadProcess(): Boolean {
        val context = AppEnvironment.instance.context
        val process = Application.getProcessName()
        return process == null || process == (context.applicationInfo.processName ?: context.packageName)
    }
}
