package app.config.update

import android.content.Context
import prefs.KeyValueStore
import java.io.File
import java.util.UUID

/**
 * Where one product's configs live: the version and type of each config, their paths, the
 * product's max version and check state. [onChanged] hears of each config saved or removed.
 */
internal class ConfigDirectory(
    context: Context,
    productId: String,
    private val prefs: KeyValueStore,
    private val onChanged: (code: String, type: Int, version: Int) -> Unit
) {
    private val root = File(context.filesDir, "cloud_config/$productId")
    private var max = prefs.getLong(MAX_VERSION, 0).toInt()
    private var state = prefs.getLong(CHECK_STATE, -1).toInt()

    /** Sent with each check-update request; made once per install. */
    val requestKey: String = prefs.getString(REQUEST_KEY, null)
        ?: UUID.randomUUID().toString().also { prefs.putString(REQUEST_KEY, it) }

    val maxVersion get() = max

    /** -1 all done, 0 failed, 1 waiting for Wi-Fi. */
    val checkState get() = state

    val isAutoUpdate = true

    fun setMaxVersion(version: Int) {
        max = version
    }

    fun setCheckState(checkState: Int) {
        state = checkState
    }

    fun save() {
        prefs.putLong(MAX_VERSION, max.toLong())
        prefs.putLong(CHECK_STATE, state.toLong())
    }

    fun getConfigVersion(code: String) = prefs.getLong("$code.version", 0).toInt()

    fun getConfigType(code: String) = prefs.getLong("$code.type", 0).toInt()

    fun buildConfigPath(code: String, version: Int, type: Int): String = File(root, "$type/${code}_$version").path

    fun downloadFile(code: String) = File(root, "download/$code").apply { parentFile?.mkdirs() }

    /** Records [version] of [code] as the one in use, and drops the file of the version before it. */
    fun saveConfig(code: String, type: Int, version: Int) {
        val old = getConfigVersion(code)
        if (old != version) File(buildConfigPath(code, old, getConfigType(code))).deleteRecursively()
        prefs.putLong("$code.version", version.toLong())
        prefs.putLong("$code.type", type.toLong())
        onChanged(code, type, version)
    }

    fun removeConfig(code: String, type: Int, file: File) {
        file.deleteRecursively()
        prefs.putLong("$code.version", 0)
        onChanged(code, type, -1)
    }

    private companion object {
        const val MAX_VERSION = "maxVersion"
        const val CHECK_STATE = "checkState"
        const val REQUEST_KEY = "requestKey"
    }
}
