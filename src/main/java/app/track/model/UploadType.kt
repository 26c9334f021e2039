package app.track.model

/** How events are uploaded; each mode keeps its own balance counts. */
enum class UploadType(val value: Int) {
    REALTIME(0), TIMING(1), HASH(2)
}
