package condition

/** One config of a check-update answer: type 1 database, 2 file, 3 plugin. */
data class ConfigItem(
    val code: String?,
    val type: Int?,
    val version: Int?,
    val networkType: Int? = 0,
    val url: String? = null,
    val md5: String? = null
)
