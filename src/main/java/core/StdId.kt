package core

/** The device's standard ids. */
data class StdId(val vaid: String, val ouid: String)
