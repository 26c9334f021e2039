package com.oplus.nearx.track.internal.remoteconfig

import android.content.pm.PackageManager

/** Reads the SDK's settings: the manifest's meta-data of the application. */
object RemoteConfigHelper {

    /** Where balance data goes when no global domain is configured. */
    fun backUploadHost() = setting("track.balance_backup_host")

    internal fun setting(name: String): String {
        val context = RemoteConfigManager.instance.context
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString(name).orEmpty()
    }
}
