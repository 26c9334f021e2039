package utils

import android.content.Context
import prefs.SharedPrefsStore
import java.util.UUID

/** The app's own ids, made once and kept in its preferences. */
object ClientIdHolder {
    val provider = Provider()

    class Provider {
        private val ids = ClientIds()

        fun current(): ClientIds? = ids
    }

    class ClientIds {
        fun buildIdMap(context: Context): Map<String, Any> = mapOf("localId" to stored(context, "localId"))

        fun getClientId(context: Context) = stored(context, "clientId")

        @Synchronized
        private fun stored(context: Context, name: String): String {
            val store = SharedPrefsStore(context, "track_client_ids")
            return store.getString(name, null) ?: UUID.randomUUID().toString().also { store.putString(name, it) }
        }
    }
}
