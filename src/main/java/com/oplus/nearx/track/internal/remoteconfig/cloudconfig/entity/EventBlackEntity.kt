package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/** An event that is not to be tracked. */
class EventBlackEntity(var eventType: String = "", var eventId: String = "")
