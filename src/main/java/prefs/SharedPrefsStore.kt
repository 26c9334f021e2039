/*
 * Implements KeyValueStore on a private SharedPreferences file. If opening that file throws, the
 * exception is logged and InMemoryPreferences is used in its place. Reads delegate directly to
 * whichever preferences object was chosen. Writes share one editor and apply after each call.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences
import app.track.header.LogHelper

class SharedPrefsStore(context: Context, fileName: String) : KeyValueStore {

    // Falls back to an in-memory store when the preference file cannot be opened.
    private val preferences: SharedPreferences = try {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    } catch (e: Exception) {
        LogHelper.logger().debug("SharePreferenceImpl", e.toString())
        InMemoryPreferences()
    }
    private val editor: SharedPreferences.Editor

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so preferences is
     * already set when the editor is created here.
     */
    init {
        editor = preferences.edit()
    }

    override fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

    override fun getInt(key: String, default: Int) = preferences.getInt(key, default)

    override fun getLong(key: String, default: Long) = preferences.getLong(key, default)

    override fun getString(key: String, default: String?) = preferences.getString(key, default)

    /**
     * With platform SharedPreferences, apply() updates the in-memory values right away and writes
     * to disk asynchronously, so a failed disk write is not reported to the caller.
     */
    override fun putBoolean(key: String, value: Boolean) = editor.putBoolean(key, value).apply()

    override fun putLong(key: String, value: Long) = editor.putLong(key, value).apply()

    override fun putString(key: String, value: String?) = editor.putString(key, value).apply()
}
