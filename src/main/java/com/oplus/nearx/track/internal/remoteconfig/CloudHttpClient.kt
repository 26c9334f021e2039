/*
 * Runs one HTTP request over HttpURLConnection, sending the app id as a header and any body as
 * UTF-8 JSON. It returns status, message and body bytes, and turns any exception into code -1 with
 * the exception text as message.
 */
package com.oplus.nearx.track.internal.remoteconfig

import app.net.UploadResponse
import http.HttpClient
import java.net.HttpURLConnection
import java.net.URL

/** The SDK's HTTP client: each request names the app it is for. */
class CloudHttpClient(private val appId: Long) : HttpClient {

    override fun execute(method: String, url: String, body: ByteArray?, timeoutMillis: Int): UploadResponse = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("appId", appId.toString())
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        // Codes of 400 and above keep their body in errorStream; reading inputStream would throw
        // for them.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        // errorStream can be null, which gives an empty body.
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        UploadResponse(code, connection.responseMessage.orEmpty(), bytes).also { connection.disconnect() }
    } catch (e: Exception) {
        UploadResponse(-1, e.toString(), ByteArray(0))
    }
}
