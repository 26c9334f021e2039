/*
 * Converts a downloaded JSON config into a fresh SQLite file at the config's path, then deletes
 * the download, records the config in ConfigDirectory and marks the state SAVED; read turns that
 * file back into one JSON array. The order means the config is recorded only after its file is
 * complete.
 */
package task

import android.database.sqlite.SQLiteDatabase
import app.config.update.ConfigDirectory
import app.config.update.UpdateLogic.DownloadState
import org.json.JSONArray
import org.json.JSONTokener
import java.io.File

/** Puts a downloaded database config (type 1, JSON) into its own SQLite file, one row a JSON element. */
internal class DatabaseSaveTask(
    private val dirConfig: ConfigDirectory,
    private val result: DownloadResult,
    private val state: DownloadState
) {
    fun execute() {
        val item = result.configInfo!!
        val source = File(result.path!!)
        val value = JSONTokener(source.readText()).nextValue()
        // A top-level array becomes one row per element; any other value becomes a single row,
        // e.g. {"a":1} gives one row.
        val rows = if (value is JSONArray) (0 until value.length()).map { value.get(it) } else listOf(value)
        val target = File(dirConfig.buildConfigPath(item.code!!, item.version!!, item.type!!))
        target.parentFile?.mkdirs()
        // Deleting first lets CREATE TABLE start on an empty file instead of failing on an
        // existing table.
        target.delete()
        SQLiteDatabase.openOrCreateDatabase(target, null).use { db ->
            db.execSQL("CREATE TABLE $TABLE (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)")
            rows.forEach { db.execSQL("INSERT INTO $TABLE (data) VALUES (?)", arrayOf(it.toString())) }
        }
        source.delete()
        dirConfig.saveConfig(item.code, item.type, item.version)
        state.setState(DownloadState.SAVED)
    }

    companion object {
        const val TABLE = "config"

        /** The rows of a database config, as one JSON array. */
        fun read(file: File): String = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT data FROM $TABLE ORDER BY _id", null).use { cursor ->
                val array = JSONArray()
                while (cursor.moveToNext()) array.put(JSONTokener(cursor.getString(0)).nextValue())
                array.toString()
            }
        }
    }
}
