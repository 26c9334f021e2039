/*
 * Declares typed getters, each with a default for missing keys, and setters for boolean, long and
 * string values.
 */
package prefs

/** Typed key-value storage. */
interface KeyValueStore {
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getInt(key: String, default: Int): Int
    fun getLong(key: String, default: Long): Long
    fun getString(key: String, default: String?): String?
    fun putBoolean(key: String, value: Boolean)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String?)
}
