package com.oplus.nearx.track.internal.remoteconfig

/** The hosts named by the settings: the config server and the backup upload domains. */
class HostConfig {

    fun configHost() = RemoteConfigHelper.setting("track.config_host")

    companion object {
        fun bizBackupDomain() = RemoteConfigHelper.setting("track.biz_backup_domain")

        fun techBackupDomain() = RemoteConfigHelper.setting("track.tech_backup_domain")
    }
}
