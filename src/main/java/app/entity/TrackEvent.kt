package app.entity

/** One stored event: its encrypted JSON, how it was encrypted, its time and data type. */
open class TrackEvent(
    var _id: Long = 0,
    var data: String = "",
    var encryptType: Int = 0,
    var eventTime: Long = 0,
    var dataType: Int = 0
)
