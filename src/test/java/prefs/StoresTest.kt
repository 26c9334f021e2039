/*
 * Tests the KeyValueStore classes under Robolectric. writeThenRead puts a string, a long and a
 * boolean through one store, then reads them through a second store on the same context and file
 * name, so values must outlive the instance that wrote them.
 */
package prefs

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun writeThenRead(store: (Context) -> KeyValueStore, context: Context = app) {
        // 1L shl 40 is 1099511627776, beyond the Int range, so a value cut to 32 bits would fail
        // the check.
        store(context).run { putString("s", "v"); putLong("l", 1L shl 40); putBoolean("b", true) }
        store(context).run {
            assertEquals("v", getString("s", null))
            assertEquals(1L shl 40, getLong("l", 0))
            assertEquals(true, getBoolean("b", false))
        }
    }

    @Test
    fun sharedPrefsStore() = writeThenRead({ SharedPrefsStore(it, "file") })

    @Test
    fun sharedPrefsStoreInMemoryWhenFileFails() {
        val broken = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = throw IllegalStateException()
        }
        // Every getSharedPreferences call on this context throws, yet a put followed by a get must
        // still give the value back.
        val store = SharedPrefsStore(broken, "file")
        store.putString("s", "v")
        assertEquals("v", store.getString("s", null))
    }

    @Test
    fun multiProcessStore() = writeThenRead({ MultiProcessStore(it, "file") })
}
