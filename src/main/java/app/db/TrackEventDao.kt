/*
 * Writes events into the track_event table and reads them back in pages by id and data type,
 * building each row into an instance of the caller's TrackEvent class. removeEvents deletes the
 * rows of such events by their ids.
 */
package app.db

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import app.entity.TrackEvent

/** The stored events of one app. */
class TrackEventDao(private val helper: SQLiteOpenHelper) {

    fun insert(event: TrackEvent): Long = helper.writableDatabase.insert(TABLE, null, ContentValues().apply {
        put("data", event.data)
        put("encrypt_type", event.encryptType)
        put("event_time", event.eventTime)
        put("data_type", event.dataType)
    })

    /** Up to [limit] events of [dataType] from id [fromId] on, in id order. */
    fun <T : TrackEvent> queryEvents(fromId: Long, limit: Int, dataType: Int, clazz: Class<T>): List<T> =
        helper.readableDatabase.rawQuery(
            "SELECT _id, data, encrypt_type, event_time FROM $TABLE WHERE _id >= ? AND data_type = ? ORDER BY _id LIMIT ?",
            arrayOf(fromId.toString(), dataType.toString(), limit.toString())
        ).use { cursor ->
            val events = ArrayList<T>()
            while (cursor.moveToNext()) {
                // clazz needs a no-argument constructor, or newInstance throws.
                events += clazz.getDeclaredConstructor().newInstance().apply {
                    _id = cursor.getLong(0)
                    data = cursor.getString(1)
                    encryptType = cursor.getInt(2)
                    eventTime = cursor.getLong(3)
                    // data_type is not selected; every row matched the filter, so the argument is
                    // copied in.
                    this.dataType = dataType
                }
            }
            events
        }

    fun removeEvents(list: List<TrackEvent>): Int {
        if (list.isEmpty()) return 0
        // There is one placeholder per event, e.g. three events give _id IN (?,?,?); the early
        // return avoids an empty IN ().
        return helper.writableDatabase.delete(TABLE, "_id IN (${list.joinToString(",") { "?" }})", list.map { it._id.toString() }.toTypedArray())
    }

    companion object {
        const val TABLE = "track_event"
    }
}
