/*
 * Gives per-app DAOs over one SQLite helper per app id, created on first use and cached, plus an
 * id store listing the apps. Everything reads its context from AppEnvironment, so
 * AppEnvironment.init must run first.
 */
package storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.db.TrackEventDao
import app.storage.BalanceEventDao
import appinfo.AppEnvironment
import prefs.SharedPrefsStore
import java.util.concurrent.ConcurrentHashMap

/** The SDK's storage: the ids of the apps it tracks, and one database a app for events and balance counts. */
class TrackStorage private constructor() {
    private val context: Context get() = AppEnvironment.instance.context
    private val idStore by lazy { IdStore(SharedPrefsStore(context, "track_app_ids")) }
    private val databases = ConcurrentHashMap<Long, Database>()

    fun idStore() = idStore

    /**
     * getOrPut on a ConcurrentHashMap may build two helpers in a race but keeps and returns only
     * one.
     */
    private fun database(appId: Long) = databases.getOrPut(appId) { Database(context, appId) }

    fun trackEventDao(appId: Long) = TrackEventDao(database(appId))

    internal fun balanceEventDao(appId: Long) = BalanceEventDao(database(appId))

    class IdStore(private val store: SharedPrefsStore) {
        @Synchronized
        fun getAppIds(): Array<Long> =
            store.getString(KEY, "").orEmpty().split(',').filter { it.isNotEmpty() }.map { it.toLong() }.toTypedArray()

        @Synchronized
        fun addAppId(appId: Long) {
            val ids = getAppIds()
            // Writes only for a new id: adding 34 to "12,34" changes nothing, and adding 56 gives
            // "12,34,56".
            if (appId !in ids) store.putString(KEY, (ids + appId).joinToString(","))
        }

        private companion object {
            const val KEY = "app_ids"
        }
    }

    private class Database(context: Context, appId: Long) : SQLiteOpenHelper(context, "track_$appId.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE ${TrackEventDao.TABLE} (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, encrypt_type INTEGER, event_time INTEGER, data_type INTEGER)")
            BalanceEventDao.TABLES.forEach {
                // minute is UNIQUE, so each table holds at most one counts row per minute.
                db.execSQL("CREATE TABLE $it (_id INTEGER PRIMARY KEY AUTOINCREMENT, minute INTEGER UNIQUE, upload_count INTEGER DEFAULT 0, record_count INTEGER DEFAULT 0)")
            }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        val instance = TrackStorage()
    }
}
