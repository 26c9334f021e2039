/*
 * Creates a DownloadState for each config item, and report and reportError only write to the
 * logger. A DownloadState holds one code, which is a progress step while it is 0 or above and an
 * error once it is negative.
 */
package app.config.update

import android.content.Context
import app.track.header.LogHelper
import condition.ConfigItem
import network.NetworkUtils

/** Makes each download's state and reports how downloads and requests went. */
internal class UpdateLogic(private val logger: LogHelper.Logger) {

    fun createDownloadState(item: ConfigItem) = DownloadState(item)

    fun report(context: Context, category: String, eventId: String, extras: Map<String, String>) {
        logger.info("Report", "[$category/$eventId] $extras")
    }

    fun reportError(message: String, t: Throwable) {
        logger.error("Report", "$message ${LogHelper.stackTrace(t)}")
    }

    /** The state of one download: 0 and up is fine, below 0 an error code. */
    class DownloadState(private val item: ConfigItem) {
        var errorCode = 0
            private set
        var errorMessage: String? = null
            private set
        val isSuccess get() = errorCode >= 0

        fun setState(state: Int) {
            errorCode = state
        }

        fun setError(t: Throwable) {
            // A code already below 0, such as DOWNLOAD_FAILED (-6), is kept, so the first error
            // stays. A step such as SAVED (2) becomes ERROR (-1).
            if (errorCode >= 0) errorCode = ERROR
            errorMessage = t.toString()
        }

        /**
         * The network entry is read when extras is called, not when the download ran.
         */
        fun extras(context: Context): Map<String, String>? = mapOf(
            "code" to item.code.toString(), "version" to item.version.toString(), "state" to errorCode.toString(),
            "message" to errorMessage.orEmpty(), "network" to NetworkUtils.helper.getNetworkType(context)
        )

        companion object {
            const val ERROR = -1
            const val DOWNLOAD_FAILED = -6
            const val SIGN_MISMATCH = -7
            const val DOWNLOADED = 1
            const val SAVED = 2
        }
    }
}
