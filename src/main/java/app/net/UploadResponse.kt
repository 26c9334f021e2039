package app.net

/** An HTTP response: status code, message and body. */
class UploadResponse(private val code: Int, private val message: String, private val body: ByteArray) {
    fun isSuccess() = code in 200..299

    fun code() = code

    fun message() = message

    fun body() = body
}
