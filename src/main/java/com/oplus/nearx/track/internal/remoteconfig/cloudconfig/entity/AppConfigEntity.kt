package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/** An app's tracking settings: upload and balance switches, the balance head switch, channel and custom head. */
class AppConfigEntity(
    var enableUploadTrack: Boolean = true,
    var enableBalance: Boolean = true,
    var balanceHeadSwitch: Long = 0,
    var channel: String = "",
    var customHead: String = ""
)
