package com.oplus.nearx.track.internal.upload.request

import com.oplus.nearx.track.internal.remoteconfig.CloudHttpClient

/** Posts one app's events to a host. */
class TrackUploadRequest(appId: Long) {
    private val client = CloudHttpClient(appId)

    fun post(host: String, body: String) = client.execute("POST", "$host/track", body.toByteArray())
}
