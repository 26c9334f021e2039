package core

/** The config server of the device's area. */
class AreaHost(val url: String)
