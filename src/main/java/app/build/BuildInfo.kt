package app.build

/** What the config server is told about the device: its region and custom parameters. */
class BuildInfo(val region: String, val customParams: Map<String, String> = emptyMap())
