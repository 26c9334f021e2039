package com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity

/** An app's free-form settings, as JSON text. */
class AppConfigFlexibleEntity(var content: String = "")
