package app.track.header

import app.entity.TrackEvent
import org.json.JSONObject

object TrackUtil {
    fun formatJson(json: JSONObject): String = json.toString(4)

    /** The stored type of the events of a network type and upload type: one table holds them all. */
    @Suppress("UNUSED_PARAMETER")
    fun eventClass(netType: Int, uploadType: Int): Class<out TrackEvent> = TrackEvent::class.java
}
