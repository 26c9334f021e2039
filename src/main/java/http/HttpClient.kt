package http

import app.net.UploadResponse

/** Sends one HTTP request; a request that cannot be sent gives a response with code -1. */
interface HttpClient {
    fun execute(method: String, url: String, body: ByteArray?, timeoutMillis: Int = 30_000): UploadResponse
}
