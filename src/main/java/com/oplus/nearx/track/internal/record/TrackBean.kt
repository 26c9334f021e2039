/*
 * Carries one event's fields; toBodyJson hands the bean and a fresh JSONObject to
 * TrackHeadBuilder.putAnnotatedFields and returns that object. Unless set, upload_type is TIMING,
 * data_type is BIZ and track_type is 1.
 */
package com.oplus.nearx.track.internal.record

import annotations.TrackField
import app.model.DataType
import app.track.header.TrackHeadBuilder
import app.track.model.UploadType
import org.json.JSONObject

/** One event as it is posted: the fields marked [TrackField] make its body. */
class TrackBean(
    @TrackField("\$event_group") var event_group: String = "",
    @TrackField("\$event_id") var event_id: String = "",
    @TrackField("\$event_time") var event_time: Long = 0,
    @TrackField var head_switch: Long = 0,
    @TrackField("\$event_access") var event_access: String = "",
    var track_type: Int = 1,
    var data_type: Int = DataType.BIZ.value(),
    var upload_type: Int = UploadType.TIMING.value
) {
    /**
     * Shows only group, id and time; the other fields are left out of the text.
     */
    override fun toString() = "TrackBean($event_group/$event_id at $event_time)"

    companion object {
        fun toBodyJson(bean: TrackBean) = JSONObject().also { TrackHeadBuilder.putAnnotatedFields(bean, it) }
    }
}
