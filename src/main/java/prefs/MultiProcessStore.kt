/*
 * Adapts MultiProcessSharedPreferences, obtained from its static factory in private mode, to the
 * KeyValueStore interface. Reads pass straight through to the preferences object. Writes all go
 * through one editor created at construction, and each write stages its single value and applies
 * it at once.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

class MultiProcessStore(context: Context, fileName: String) : KeyValueStore {

    private val preferences: MultiProcessSharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        preferences = MultiProcessSharedPreferences.getSharedPreferences(context, fileName, Context.MODE_PRIVATE) as MultiProcessSharedPreferences
        // The editor is reused by every put method, which calls apply() immediately after staging
        // its value.
        editor = preferences.edit()
    }

    override fun getBoolean(key: String, default: Boolean) = preferences.getBoolean(key, default)

    override fun getInt(key: String, default: Int) = preferences.getInt(key, default)

    override fun getLong(key: String, default: Long) = preferences.getLong(key, default)

    override fun getString(key: String, default: String?) = preferences.getString(key, default)

    override fun putBoolean(key: String, value: Boolean) = editor.putBoolean(key, value).apply()

    override fun putLong(key: String, value: Long) = editor.putLong(key, value).apply()

    override fun putString(key: String, value: String?) = editor.putString(key, value).apply()
}
