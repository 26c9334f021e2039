package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/** A rule that turns one event into another. */
class EventRuleEntity(var eventType: String = "", var eventId: String = "", var targetType: String = "", var targetId: String = "")
