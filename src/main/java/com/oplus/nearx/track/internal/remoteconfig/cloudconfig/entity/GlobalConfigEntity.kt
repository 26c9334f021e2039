package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/** The global settings of one region: the domain balance data goes to. */
class GlobalConfigEntity(var region: String = "", var globalDomain: String = "")
