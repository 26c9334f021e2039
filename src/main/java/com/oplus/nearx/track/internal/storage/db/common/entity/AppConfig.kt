package com.oplus.nearx.track.internal.storage.db.common.entity

/** The settings of one app that go into its event heads. */
class AppConfig(val appId: Long, val channel: String, val customHead: String)
