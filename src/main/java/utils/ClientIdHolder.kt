/*
 * Keeps one ClientIds per process; it reads each named id from a preferences store, creates and
 * stores a random UUID when the id is absent, and then serves it from memory.
 */
package utils

import android.content.Context
import prefs.SharedPrefsStore
import java.util.UUID

/** The app's own ids, made once, kept in its preferences and held once read. */
object ClientIdHolder {
    val provider = Provider()

    class Provider {
        private val ids = ClientIds()

        fun current(): ClientIds? = ids
    }

    class ClientIds {
        private val ids = HashMap<String, String>()

        fun buildIdMap(context: Context): Map<String, Any> = mapOf("localId" to stored(context, "localId"))

        fun getClientId(context: Context) = stored(context, "clientId")

        @Synchronized
        private fun stored(context: Context, name: String): String = ids.getOrPut(name) {
            val store = SharedPrefsStore(context, "track_client_ids")
            // A missing stored value gets a fresh UUID written back, and the lock keeps two
            // threads from making two different ids.
            store.getString(name, null) ?: UUID.randomUUID().toString().also { store.putString(name, it) }
        }
    }
}
