package com.oplus.nearx.track.internal.remoteconfig

import app.track.header.LogHelper

/** Hands the config controller's log to the SDK's log. */
class ConfigLogHook : LogHelper.Logger by LogHelper.logger()
