/*
 * Fills InMemoryPreferences' hooks: locked takes a per-path monitor and then an exclusive lock on
 * a sibling .lock file, load rebuilds the map from the JSON file, and save writes a .tmp file and
 * renames it over the original.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile

/**
 * SharedPreferences shared by every process of the app: the values live in one JSON file that is
 * read again before each read and written under a file lock with each change.
 */
class MultiProcessSharedPreferences private constructor(private val file: File) : InMemoryPreferences() {

    /**
     * The monitor is taken first because a file lock belongs to the whole process; a second lock
     * attempt by another thread of the same process would fail rather than wait.
     */
    override fun <T> locked(block: () -> T): T = synchronized(lockFor(file)) {
        RandomAccessFile(File(file.path + ".lock"), "rw").use { lockFile ->
            lockFile.channel.lock().use { block() }
        }
    }

    override fun load() {
        values.clear()
        if (!file.exists()) return
        val json = JSONObject(file.readText())
        json.keys().forEach { key ->
            val value = json.get(key)
            // JSON arrays come back as string sets, since save writes sets as arrays.
            values[key] = if (value is JSONArray) (0 until value.length()).map { value.getString(it) }.toSet() else value
        }
    }

    override fun save() {
        val json = JSONObject()
        values.forEach { (k, v) -> json.put(k, if (v is Set<*>) JSONArray(v) else v) }
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.toString())
        tmp.renameTo(file)
    }

    companion object {
        private val locks = HashMap<String, Any>()

        private fun lockFor(file: File) = synchronized(locks) { locks.getOrPut(file.path) { Any() } }

        @JvmStatic
        fun getSharedPreferences(context: Context, name: String, mode: Int): SharedPreferences {
            val dir = File(context.filesDir, "multiprocess_prefs").apply { mkdirs() }
            return MultiProcessSharedPreferences(File(dir, "$name.json"))
        }
    }
}
