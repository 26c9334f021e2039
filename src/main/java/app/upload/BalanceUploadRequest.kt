package app.upload

import com.oplus.nearx.track.internal.remoteconfig.CloudHttpClient

/** Posts one app's balance data to a host. */
class BalanceUploadRequest(appId: Long) {
    private val client = CloudHttpClient(appId)

    fun sendRequest(host: String, body: String) = client.execute("POST", "$host/balance", body.toByteArray())
}
