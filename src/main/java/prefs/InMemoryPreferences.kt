/*
 * Implements SharedPreferences over a HashMap: every read and every commit runs inside locked and
 * calls load first, and commit calls save after applying changes, so a subclass overriding these
 * three hooks gets a store kept outside memory. Editors collect puts privately until commit, which
 * clears first if asked, then applies puts and removals, then notifies listeners once per changed
 * key outside the lock. apply does the same as commit.
 */
package prefs

import android.content.SharedPreferences

/** A SharedPreferences kept in memory. Subclasses may load and save the values elsewhere. */
open class InMemoryPreferences : SharedPreferences {

    protected val values = HashMap<String, Any?>()
    private val listeners = HashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    /** Brings [values] up to date before a read. */
    protected open fun load() {}

    /** Keeps [values] after a write. */
    protected open fun save() {}

    /** Runs [block] as one step against other writers. */
    protected open fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    private fun read(key: String): Any? = locked { load(); values[key] }

    override fun getAll(): Map<String, *> = locked { load(); HashMap(values) }

    /**
     * A value of another type gives the default rather than an exception, e.g. getString on a
     * stored 5 returns defValue.
     */
    override fun getString(key: String, defValue: String?) = read(key) as? String ?: defValue

    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defValues: Set<String>?) =
        (read(key) as? Collection<String>)?.toSet() ?: defValues

    /**
     * Any stored Number converts, so a Long 5000000000 read through getInt truncates to its low 32
     * bits and comes back as 705032704.
     */
    override fun getInt(key: String, defValue: Int) = (read(key) as? Number)?.toInt() ?: defValue

    override fun getLong(key: String, defValue: Long) = (read(key) as? Number)?.toLong() ?: defValue

    override fun getFloat(key: String, defValue: Float) = (read(key) as? Number)?.toFloat() ?: defValue

    override fun getBoolean(key: String, defValue: Boolean) = read(key) as? Boolean ?: defValue

    override fun contains(key: String) = locked { load(); values.containsKey(key) }

    override fun edit(): SharedPreferences.Editor = Editor()

    override fun registerOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.add(l) }
    }

    override fun unregisterOnSharedPreferenceChangeListener(l: SharedPreferences.OnSharedPreferenceChangeListener) {
        synchronized(listeners) { listeners.remove(l) }
    }

    private inner class Editor : SharedPreferences.Editor {
        private val changes = HashMap<String, Any?>()
        private var clear = false

        private fun put(key: String, value: Any?) = apply { synchronized(changes) { changes[key] = value } }

        override fun putString(key: String, value: String?) = put(key, value)
        override fun putStringSet(key: String, values: Set<String>?) = put(key, values?.toSet())
        override fun putInt(key: String, value: Int) = put(key, value)
        override fun putLong(key: String, value: Long) = put(key, value)
        override fun putFloat(key: String, value: Float) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        /**
         * Null marks a removal; commit deletes the key instead of storing null, and putString with
         * null does the same.
         */
        override fun remove(key: String) = put(key, null)
        override fun clear() = apply { clear = true }

        override fun commit(): Boolean {
            // Takes and empties the pending changes first, so puts made while this commit runs
            // wait for the next one.
            val pending = synchronized(changes) { HashMap(changes).also { changes.clear() } }
            locked {
                load()
                // Clearing happens before the puts, so clear().putInt("a", 1) leaves only "a".
                if (clear) values.clear()
                clear = false
                pending.forEach { (k, v) -> if (v == null) values.remove(k) else values[k] = v }
                save()
            }
            // Listeners are copied and called after the lock is released, so a listener can read
            // the store without holding it.
            val copy = synchronized(listeners) { listeners.toList() }
            pending.keys.forEach { key -> copy.forEach { it.onSharedPreferenceChanged(this@InMemoryPreferences, key) } }
            return true
        }

        override fun apply() {
            commit()
        }
    }
}
