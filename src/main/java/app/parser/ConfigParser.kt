package app.parser

/** Maps a config class to its config key and version. */
interface ConfigParser {
    fun parse(service: Class<*>): Pair<String, Int>
}
