/*
 * Fetches the item's url with GET. A failed response sets an error and DOWNLOAD_FAILED, and a
 * digest that differs from a non-empty md5 sets SIGN_MISMATCH; only after both checks is the
 * content written to ConfigDirectory's download file and DOWNLOADED set. Failures return a null
 * path.
 */
package task

import app.config.update.ConfigDirectory
import app.config.update.UpdateLogic.DownloadState
import condition.ConfigItem
import http.HttpClient
import java.security.MessageDigest

/**
 * Downloads one config to its download file. When the item carries an md5, it must be the MD5 of
 * the signature key followed by the content.
 */
internal class DownloadTask(
    private val dirConfig: ConfigDirectory,
    private val httpClient: HttpClient,
    private val state: DownloadState,
    private val configItem: ConfigItem,
    private val signatureKey: String,
    private val timeoutMillis: Int
) {
    fun execute(): DownloadResult {
        val response = httpClient.execute("GET", configItem.url.orEmpty(), null, timeoutMillis)
        if (!response.isSuccess()) {
            state.setError(IllegalStateException("download failed: ${response.code()} ${response.message()}"))
            state.setState(DownloadState.DOWNLOAD_FAILED)
            return DownloadResult(false, null, configItem)
        }
        val content = response.body()
        // An absent or empty md5 skips the check entirely.
        if (!configItem.md5.isNullOrEmpty() && configItem.md5 != sign(content)) {
            state.setError(SecurityException("signature of ${configItem.code} does not match"))
            state.setState(DownloadState.SIGN_MISMATCH)
            return DownloadResult(false, null, configItem)
        }
        val file = dirConfig.downloadFile(configItem.code!!)
        file.writeBytes(content)
        state.setState(DownloadState.DOWNLOADED)
        return DownloadResult(true, file.path, configItem)
    }

    private fun sign(content: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(signatureKey.toByteArray())
        // Each byte prints as two lowercase hex digits, e.g. 10 as "0a" and -1 as "ff", giving 32
        // characters for MD5's 16 bytes.
        return digest.digest(content).joinToString("") { "%02x".format(it) }
    }
}
