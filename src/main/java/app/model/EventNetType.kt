package app.model

/** On which networks events may be uploaded. */
enum class EventNetType(private val value: Int) {
    NET_TYPE_ALL_NET(1);

    fun value() = value
}
