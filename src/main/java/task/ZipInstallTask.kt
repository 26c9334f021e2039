/*
 * Empties the plugin folder, writes each zip entry under it while creating folders as needed, then
 * deletes the download, records the config and sets SAVED. Deleting the folder first keeps files
 * of an earlier install at the same path from mixing with the new ones.
 */
package task

import app.config.update.ConfigDirectory
import app.config.update.UpdateLogic.DownloadState
import java.io.File
import java.util.zip.ZipInputStream

/** Unpacks a downloaded plugin (type 3, a zip) into its plugin folder. */
internal class ZipInstallTask(
    private val dirConfig: ConfigDirectory,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun install() {
        val item = result.configInfo!!
        val folder = File(dirConfig.buildConfigPath(item.code!!, item.version!!, item.type!!))
        folder.deleteRecursively()
        ZipInputStream(File(result.path!!).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val out = File(folder, entry.name)
                if (entry.isDirectory) out.mkdirs() else out.apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
        File(result.path).delete()
        dirConfig.saveConfig(item.code, item.type, item.version)
        state.setState(DownloadState.SAVED)
    }
}
