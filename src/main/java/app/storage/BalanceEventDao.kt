/*
 * Keeps per-minute upload and record counters in three tables. The table is picked by an
 * UploadType value when adding and by the row's class when deleting. add makes sure the minute's
 * row exists and then raises one counter. delete subtracts exactly what a query returned, so
 * counts added after the read survive. Each write runs in a transaction that rolls back if any
 * statement throws.
 */
package app.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.track.model.UploadType
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness

/** The per-minute upload and record counts of one app, a table for each upload mode. */
internal class BalanceEventDao(private val helper: SQLiteOpenHelper) {

    fun addUploadCount(minute: Long, count: Long, mode: Int) = add("upload_count", minute, count, mode)

    fun addRecordCount(minute: Long, count: Long, mode: Int) = add("record_count", minute, count, mode)

    private fun add(column: String, minute: Long, count: Long, mode: Int) {
        // An unknown mode drops the count without any error.
        val table = tableOf(mode) ?: return
        inTransaction {
            // The insert adds the minute's row unless a constraint ignores it, and the update then
            // adds to that minute. For example, adding 3 and then 2 to minute 100 raises
            // upload_count by 5 in all.
            execSQL("INSERT OR IGNORE INTO $table (minute) VALUES (?)", arrayOf(minute))
            execSQL("UPDATE $table SET $column = $column + ? WHERE minute = ?", arrayOf(count, minute))
        }
    }

    private inline fun inTransaction(block: SQLiteDatabase.() -> Unit) {
        val db = helper.writableDatabase
        db.beginTransaction()
        // setTransactionSuccessful is reached only if the block completes, so a throwing statement
        // makes endTransaction roll back every statement of the block.
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun queryCompleteness() = query(COMPLETENESS) { BalanceCompleteness() }

    fun queryRealtimeCompleteness() = query(REALTIME) { BalanceRealtimeCompleteness() }

    fun queryHashCompleteness() = query(HASH) { BalanceHashCompleteness() }

    private fun <T : BalanceCompleteness> query(table: String, create: () -> T): List<T> =
        helper.readableDatabase.rawQuery("SELECT _id, minute, upload_count, record_count FROM $table ORDER BY minute", null).use { cursor ->
            val rows = ArrayList<T>()
            while (cursor.moveToNext()) {
                rows += create().apply {
                    _id = cursor.getLong(0)
                    minute = cursor.getLong(1)
                    uploadCount = cursor.getLong(2)
                    recordCount = cursor.getLong(3)
                }
            }
            rows
        }

    /** Takes the counts of [list], as they were read, off their rows; a row goes once both its counts are zero. */
    fun delete(list: List<BalanceCompleteness>?) {
        if (list.isNullOrEmpty()) return
        inTransaction {
            // Suppose a row is read with 5 uploads and 5 records, and 2 more uploads are added
            // afterwards. It is left with 2 and 0 and stays, because the delete removes only rows
            // that are zero on both counts.
            list.forEach { row ->
                val table = tableOf(row)
                execSQL("UPDATE $table SET upload_count = upload_count - ?, record_count = record_count - ? WHERE _id = ?",
                    arrayOf(row.uploadCount, row.recordCount, row._id))
                execSQL("DELETE FROM $table WHERE _id = ? AND upload_count = 0 AND record_count = 0", arrayOf(row._id))
            }
        }
    }

    /**
     * The subclasses are checked before the fallback, since both of them are also
     * BalanceCompleteness.
     */
    private fun tableOf(row: BalanceCompleteness) = when (row) {
        is BalanceRealtimeCompleteness -> REALTIME
        is BalanceHashCompleteness -> HASH
        else -> COMPLETENESS
    }

    private fun tableOf(mode: Int) = when (mode) {
        UploadType.TIMING.value -> COMPLETENESS
        UploadType.REALTIME.value -> REALTIME
        UploadType.HASH.value -> HASH
        else -> null
    }

    companion object {
        private const val COMPLETENESS = "balance_completeness"
        private const val REALTIME = "balance_realtime_completeness"
        private const val HASH = "balance_hash_completeness"
        val TABLES = listOf(COMPLETENESS, REALTIME, HASH)
    }
}
