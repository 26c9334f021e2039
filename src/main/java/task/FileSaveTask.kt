/*
 * Copies the downloaded file to the config's path, overwriting any earlier copy, deletes the
 * download, records the config and marks the state SAVED; a failed copy stops before the config is
 * recorded.
 */
package task

import app.config.update.ConfigDirectory
import app.config.update.UpdateLogic.DownloadState
import java.io.File

/** Keeps a downloaded file config (type 2) at its config path. */
internal class FileSaveTask(
    private val dirConfig: ConfigDirectory,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun execute() {
        val item = result.configInfo!!
        val target = File(dirConfig.buildConfigPath(item.code!!, item.version!!, item.type!!))
        target.parentFile?.mkdirs()
        File(result.path!!).copyTo(target, overwrite = true)
        File(result.path).delete()
        dirConfig.saveConfig(item.code, item.type, item.version)
        state.setState(DownloadState.SAVED)
    }
}
